/*
 * Reads a Java project's raw classpath to find its source-folder paths, classifies a workspace
 * folder against those paths, and removes raw classpath entries by path. getFullSourcePaths
 * produces the list that isOnClasspathTree scans, and both sides of every comparison are full
 * workspace paths. Nothing is cached, so each call reads the raw classpath again.
 */
package com.bea.workshop.common.util.jdt;

import com.bea.workshop.common.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Helpers for a Java project's source folders and raw classpath.
 */
public class JavaUtil {

  /**
   * How a folder stands against the source folders of its project.
   */
  public enum ClassPathContainment {
    /** The folder is not a source folder and neither inside nor above one. */
    NONE,
    /** The folder is a source folder. */
    SOURCE_FOLDER,
    /** The folder lies inside a source folder. */
    INSIDE_SOURCE_FOLDER,
    /** The folder holds a source folder. */
    CONTAINS_SOURCE_FOLDER
  }

  /**
   * @return the full paths of the source folders of the container's project; empty when the
   *         project is not a Java project
   */
  public static List<IPath> getFullSourcePaths(IContainer container) {
    List<IPath> paths = new ArrayList<IPath>();
    // A non-Java project returns the empty list without consulting JavaCore.
    if (JavaProjectUtil.isJavaProject(container.getProject())) {
      try {
        // Only raw entries of kind CPE_SOURCE count; library, project, container and variable
        // entries are skipped and nothing is resolved.
        for (IClasspathEntry entry : JavaCore.create(container.getProject()).getRawClasspath()) {
          if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
            paths.add(entry.getPath());
          }
        }
      } catch (JavaModelException e) {
        // an unreadable classpath has no source folders
      }
    }
    return paths;
  }

  /**
   * @return the containment of the container against the first of the source paths it concerns,
   *         with that path; NONE and null when it concerns none
   */
  public static Pair<ClassPathContainment, IPath> isOnClasspathTree(IContainer container, List<IPath> sourcePaths) {
    IPath path = container.getFullPath();
    // The first source path that relates in any way wins, so list order matters: with /p/src
    // before /p/src/gen, the folder /p/src/gen/x gives INSIDE_SOURCE_FOLDER with /p/src.
    for (IPath sourcePath : sourcePaths) {
      // Equality is tested first because isPrefixOf is also true for equal paths and would
      // otherwise report INSIDE_SOURCE_FOLDER.
      if (sourcePath.equals(path)) {
        return new Pair<ClassPathContainment, IPath>(ClassPathContainment.SOURCE_FOLDER, sourcePath);
      }
      if (sourcePath.isPrefixOf(path)) {
        return new Pair<ClassPathContainment, IPath>(ClassPathContainment.INSIDE_SOURCE_FOLDER, sourcePath);
      }
      // The folder lies above the source folder, for example /p against /p/src.
      if (path.isPrefixOf(sourcePath)) {
        return new Pair<ClassPathContainment, IPath>(ClassPathContainment.CONTAINS_SOURCE_FOLDER, sourcePath);
      }
    }
    // The path is null here, so callers must check the containment before using it.
    return new Pair<ClassPathContainment, IPath>(ClassPathContainment.NONE, null);
  }

  /**
   * Removes the raw classpath entries with the given path; the classpath is written only when one
   * was removed.
   */
  public static void removeFromClasspath(IJavaProject javaProject, IPath path) throws JavaModelException {
    List<IClasspathEntry> kept = new ArrayList<IClasspathEntry>();
    IClasspathEntry[] entries = javaProject.getRawClasspath();
    for (IClasspathEntry entry : entries) {
      // Every entry with an equal path is dropped, so duplicate entries are all removed together.
      if (!entry.getPath().equals(path)) {
        kept.add(entry);
      }
    }
    // A size difference shows that something was removed; otherwise the classpath is left
    // unwritten.
    if (kept.size() != entries.length) {
      javaProject.setRawClasspath(kept.toArray(new IClasspathEntry[kept.size()]), null);
    }
  }
}
