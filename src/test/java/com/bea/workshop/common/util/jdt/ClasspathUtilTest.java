/*
 * Checks classpath building in ClasspathUtil and JavaUtil. A project's runtime classpath must
 * follow project dependencies but take only libraries the dependency exports, and must stop at a
 * project cycle. A bundle's classpath must follow only reexported Require-Bundle links. Containers
 * must be classified against the project's source folders, and removing a raw entry must shrink
 * the classpath.
 */
package com.bea.workshop.common.util.jdt;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.Pair;
import com.bea.workshop.common.util.Projects;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class ClasspathUtilTest {

  /**
   * Appends after the existing raw entries so the project's own source and JRE entries stay first.
   */
  private static void append(IJavaProject jp, IClasspathEntry... entries) throws Exception {
    List<IClasspathEntry> cp = new java.util.ArrayList<IClasspathEntry>(Arrays.asList(jp.getRawClasspath()));
    cp.addAll(Arrays.asList(entries));
    jp.setRawClasspath(cp.toArray(new IClasspathEntry[0]), null);
  }

  @Test
  public void projectClasspathFollowsExportedDependencies() throws Exception {
    IJavaProject lib = Projects.javaProject("cplib");
    IJavaProject user = Projects.javaProject("cpuser");
    // An empty file gives the workspace-relative library path a real resource to resolve to.
    Projects.file(user.getProject(), "lib/w.jar", "");
    // lib exports one jar, keeps one private, and depends back on user, forming a cycle.
    append(lib, JavaCore.newLibraryEntry(new Path("/opt/exported.jar"), null, null, true),
        JavaCore.newLibraryEntry(new Path("/opt/private.jar"), null, null, false),
        JavaCore.newProjectEntry(user.getPath()));  // a cycle ends the walk
    append(user, JavaCore.newLibraryEntry(new Path("/cpuser/lib/w.jar"), null, null), JavaCore.newProjectEntry(lib.getPath()));

    IPath ws = user.getProject().getWorkspace().getRoot().getLocation();
    IPath jrt = new Path(System.getProperty("java.home")).append("lib/jrt-fs.jar");
    List<IPath> cp = ClasspathUtil.createClasspath(user);
    // Expected order: user's output folder, the JRE's jrt-fs.jar, user's own library as a file
    // system path, then lib's output folder and its exported jar. private.jar is absent, and user
    // is not visited a second time through lib.
    assertEquals(List.of(ws.append("cpuser/bin"), jrt, ws.append("cpuser/lib/w.jar"), ws.append("cplib/bin"),
        new Path("/opt/exported.jar")), cp);
    // The string form joins each path's OS form with the platform path separator.
    assertEquals(String.join(File.pathSeparator, cp.stream().map(IPath::toOSString).toList()),
        ClasspathUtil.createClasspathString(cp));

    JavaUtil.removeFromClasspath(lib, new Path("/opt/private.jar"));
    // lib had two entries from creation plus three appended, five in all; removing private.jar
    // leaves four.
    assertEquals(4, lib.getRawClasspath().length);
  }

  @Test
  public void bundleClasspathFollowsReexportedBundles() throws Exception {
    Projects.bundle("cp.inner", "Bundle-ClassPath: ., lib/a.jar");
    // cp.outer reexports cp.inner, while cp.other reexports cp.outer but requires cp.hidden
    // without reexport.
    Projects.bundle("cp.outer", "Bundle-ClassPath: u.jar", "Require-Bundle: cp.inner;visibility:=reexport");
    Projects.bundle("cp.hidden", "Bundle-ClassPath: h.jar");
    Projects.bundle("cp.other", "Require-Bundle: cp.outer;visibility:=reexport, cp.hidden");
    IPath bundles = new Path(new File("target/bundles").getAbsolutePath());
    // Expected: cp.outer's u.jar, then cp.inner's root folder (from ".") and lib/a.jar, reached
    // through the reexport chain. cp.hidden's h.jar is missing because it is not reexported, and
    // cp.other adds nothing of its own.
    assertEquals(List.of(bundles.append("cp.outer/u.jar"), bundles.append("cp.inner"), bundles.append("cp.inner/lib/a.jar")),
        ClasspathUtil.getPluginClasspath("cp.other"));
  }

  @Test
  public void foldersStandAgainstTheSourceFolders() throws Exception {
    IJavaProject jp = Projects.javaProject("containment");
    IProject p = jp.getProject();
    IFolder inside = p.getFolder("src/a");
    inside.create(true, true, null);
    IFolder other = p.getFolder("other");
    other.create(true, true, null);
    IPath src = p.getFolder("src").getFullPath();
    // src itself, a folder inside it, and the project containing it each get their own kind,
    // paired with the source folder's path.
    assertContainment(JavaUtil.ClassPathContainment.SOURCE_FOLDER, src, p.getFolder("src"));
    assertContainment(JavaUtil.ClassPathContainment.INSIDE_SOURCE_FOLDER, src, inside);
    assertContainment(JavaUtil.ClassPathContainment.CONTAINS_SOURCE_FOLDER, src, p);
    // An unrelated folder, null, and a project without the Java nature all give NONE with a null
    // path.
    assertContainment(JavaUtil.ClassPathContainment.NONE, null, other);
    assertContainment(JavaUtil.ClassPathContainment.NONE, null, null);
    assertContainment(JavaUtil.ClassPathContainment.NONE, null, Projects.project("nocontainment"));
  }

  private static void assertContainment(JavaUtil.ClassPathContainment expected, IPath path, org.eclipse.core.resources.IContainer c) {
    Pair<JavaUtil.ClassPathContainment, IPath> pair = ClasspathUtil.getContainerClasspathContainment(c);
    assertEquals(expected, pair.getFirst());
    assertEquals(path, pair.getSecond());
  }
}
