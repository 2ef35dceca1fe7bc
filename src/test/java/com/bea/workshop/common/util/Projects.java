/*
 * Test fixtures that create workspace resources and OSGi bundles: project creates and opens a
 * project, javaProject turns one into a Java project, file writes a file together with its missing
 * parent folders, and bundle installs a folder bundle into the running framework. Each call
 * creates new resources, so reusing a project name makes create fail.
 */
package com.bea.workshop.common.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.*;
import org.osgi.framework.*;
import org.osgi.framework.wiring.FrameworkWiring;

/** Creates projects in the test workspace (auto-build off): plain ones, and Java projects with a source folder and the running JDK as their system library. */
public final class Projects {
  public static IProject project(String name) throws CoreException {
    IWorkspace ws = ResourcesPlugin.getWorkspace();
    IWorkspaceDescription d = ws.getDescription();
    // Checked on every call so that even the first project in a run sees auto-build off; the
    // description is written only when auto-build was on.
    if (d.isAutoBuilding()) { d.setAutoBuilding(false); ws.setDescription(d); }
    IProject p = ws.getRoot().getProject(name);
    // create throws if a project of that name already exists.
    p.create(null);
    p.open(null);
    return p;
  }

  public static IJavaProject javaProject(String name) throws CoreException {
    IProject p = project(name);
    IProjectDescription pd = p.getDescription();
    // This replaces any natures the project had with the Java nature alone.
    pd.setNatureIds(new String[] {JavaCore.NATURE_ID});
    p.setDescription(pd, null);
    IFolder src = p.getFolder("src");
    src.create(true, true, null);
    IJavaProject jp = JavaCore.create(p);
    Map<String, String> options = jp.getOptions(false);
    // getOptions(false) returns only the project-specific options, to which compliance 17 adds
    // matching source, target and compliance levels.
    JavaCore.setComplianceOptions("17", options);
    jp.setOptions(options);
    // The raw classpath holds the src folder and jrt-fs.jar from java.home for the running JDK's
    // classes, and bin is the output folder.
    jp.setRawClasspath(new IClasspathEntry[] {
        JavaCore.newSourceEntry(src.getFullPath()),
        JavaCore.newLibraryEntry(new Path(System.getProperty("java.home")).append("lib/jrt-fs.jar"), null, null)},
        p.getFolder("bin").getFullPath(), null);
    return jp;
  }

  /** Installs and resolves a folder bundle under target/bundles with the given manifest headers ("Name: value"); files already in its folder (a plugin.xml) stay. */
  public static Bundle bundle(String name, String... headers) throws Exception {
    java.io.File dir = new java.io.File("target/bundles/" + name).getAbsoluteFile();
    java.nio.file.Files.createDirectories(dir.toPath().resolve("META-INF"));
    // Each header becomes one line; the final newline matters because a manifest ignores a last
    // line that does not end with one.
    String mf = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + name + ";singleton:=true\n" + String.join("\n", headers) + "\n";
    java.nio.file.Files.writeString(dir.toPath().resolve("META-INF/MANIFEST.MF"), mf);
    BundleContext ctx = FrameworkUtil.getBundle(Projects.class).getBundleContext();
    // A reference: location installs the folder in place instead of copying it, so files written
    // into it stay visible to the bundle.
    Bundle b = ctx.installBundle("reference:" + dir.toURI());
    // Resolving through the system bundle's FrameworkWiring makes the bundle's entries usable
    // without starting it.
    ctx.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(java.util.List.of(b));
    return b;
  }

  public static IFile file(IProject project, String path, String text) throws CoreException {
    IFile f = project.getFile(path);
    // The parent folders must exist before create, which mkdirs ensures.
    mkdirs(f.getParent());
    f.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
    return f;
  }

  private static void mkdirs(IContainer c) throws CoreException {
    // Recursion stops at the first existing ancestor, at the latest the project itself; folders
    // are then created top-down as the calls return.
    if (c.exists()) return;
    mkdirs(c.getParent());
    ((IFolder) c).create(true, true, null);
  }
}
