/*
 * Helpers that edit Java project configuration: a Java nature check, swapping a raw classpath
 * entry, swapping an annotation-processor factory plugin, and building a library entry with an
 * optional Javadoc location. The IProject overload of replaceClasspathEntry checks the nature
 * before delegating to the IJavaProject version.
 */
package com.bea.workshop.common.util.jdt;

import com.bea.workshop.common.util.ProjectUtil;

import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.apt.core.util.AptConfig;
import org.eclipse.jdt.apt.core.util.IFactoryPath;
import org.eclipse.jdt.core.IAccessRule;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class JavaProjectUtil extends ProjectUtil {

  public static final String DOT_CLASSPATH_FILE = ".classpath"; //$NON-NLS-1$
  public static final String DOT_FACTORYPATH_FILE = ".factorypath"; //$NON-NLS-1$

  public static final String JRE_CONTAINER_ID = "org.eclipse.jdt.launching.JRE_CONTAINER"; //$NON-NLS-1$

  private static final String JAR_PROTOCOL = "jar"; //$NON-NLS-1$

  private static final String JAR_EXTENSION = ".jar"; //$NON-NLS-1$
  private static final String ZIP_EXTENSION = ".zip"; //$NON-NLS-1$

  public static boolean isJavaProject(IProject project) {
    try {
      // Any CoreException, such as one for a closed or missing project, is reported as not a Java
      // project.
      return project.getNature(JavaCore.NATURE_ID) != null;
    } catch (CoreException e) {
      return false;
    }
  }

  public static void replaceClasspathEntry(IProject project, IClasspathEntry oldEntry, IClasspathEntry newEntry)
      throws CoreException {

    // Projects without the Java nature are left unchanged.
    if (isJavaProject(project)) {
      replaceClasspathEntry(JavaCore.create(project), oldEntry, newEntry);
    }
  }

  public static void replaceClasspathEntry(IJavaProject project, IClasspathEntry oldEntry, IClasspathEntry newEntry)
      throws CoreException {

    IClasspathEntry[] cp = project.getRawClasspath();

    for (int i = 0; i < cp.length; i++) {
      // Only the first entry equal to oldEntry is replaced, in a copy of the array, and the
      // classpath is written once; when nothing matches, nothing is written.
      if (cp[i].equals(oldEntry)) {
        IClasspathEntry[] newcp = new IClasspathEntry[cp.length];
        System.arraycopy(cp, 0, newcp, 0, cp.length);
        newcp[i] = newEntry;
        project.setRawClasspath(newcp, null);
        return;
      }
    }
  }

  public static void replaceAptFactoryPathPlugin(IProject project, String oldPluginId, String newPluginId)
      throws CoreException {
    IJavaProject jproj = JavaCore.create(project);
    if (jproj == null) {
      return;
    }
    // The old plugin is disabled and the new one enabled in the factory path, which is then saved,
    // and annotation processing is turned on for the project.
    IFactoryPath ifp = AptConfig.getFactoryPath(jproj);
    ifp.disablePlugin(oldPluginId);
    ifp.enablePlugin(newPluginId);
    AptConfig.setFactoryPath(jproj, ifp);
    AptConfig.setEnabled(jproj, true);
  }

  public static IClasspathEntry newLibraryEntry(IPath library, IPath src, URL javadoc) {

    IAccessRule[] access = new IAccessRule[0];

    IClasspathAttribute[] attrs;

    if (javadoc == null) {
      // Without Javadoc the entry carries no attributes.
      attrs = new IClasspathAttribute[0];
    } else {
      String javadocUrlStr = javadoc.toExternalForm();

      // archives not already addressed through jar: need a jar URL
      if (!javadoc.getProtocol().equals(JAR_PROTOCOL)) {
        // An archive URL is wrapped as a jar URL, e.g. "file:/docs/api.zip" becomes
        // "jar:file:/docs/api.zip!/"; other URLs, such as a folder, are used unchanged.
        if (javadocUrlStr.endsWith(ZIP_EXTENSION) || javadocUrlStr.endsWith(JAR_EXTENSION)) {
          javadocUrlStr = JAR_PROTOCOL + ":" + javadocUrlStr + "!/";
        }
      }

      attrs = new IClasspathAttribute[] { JavaCore.newClasspathAttribute("javadoc_location", javadocUrlStr) };
    }

    // The entry has no source root path, no access rules and is not exported.
    return JavaCore.newLibraryEntry(library, src, null, access, attrs, false);

  }

}
