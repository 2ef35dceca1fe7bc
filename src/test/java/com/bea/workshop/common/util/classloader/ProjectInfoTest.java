/*
 * Checks ProjectInfo as a snapshot of a Java project's jar files and its parent class loader. Two
 * snapshots taken with no change must be equal and hash equally. A different or null parent, or a
 * changed jar modification time, must make them unequal. A file filter that rejects names ending
 * in ".jar" must leave no jar files.
 */
package com.bea.workshop.common.util.classloader;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.Projects;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.io.File;

import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class ProjectInfoTest {

  @Test
  public void snapshotsDifferOnceAJarOrTheParentChanges() throws Exception {
    IJavaProject jp = Projects.javaProject("snapshot");
    File jar = Jars.jar(new File(Jars.dir("snap").toFile(), "lib.jar"), Jars.files(Jars.dir("s"), "x.txt", "x"), null);
    IClasspathEntry[] cp = jp.getRawClasspath();
    // The first two raw entries from the new project are kept and the jar is added as a library
    // entry.
    jp.setRawClasspath(new IClasspathEntry[] {cp[0], cp[1], JavaCore.newLibraryEntry(new Path(jar.getPath()), null, null)}, null);
    ClassLoader parent = getClass().getClassLoader();

    ProjectInfo info = new ProjectInfo(jp, parent);
    assertTrue(info.getJarFiles().contains(jar));
    ProjectInfo same = new ProjectInfo(jp, parent);
    assertEquals(info, same);
    assertEquals(info.hashCode(), same.hashCode());
    assertNotEquals(info, new ProjectInfo(jp, ClassLoader.getSystemClassLoader()));
    assertNotEquals(info, new ProjectInfo(jp, null));

    // The modification time moves forward ten seconds; the new snapshot must differ, so the jar's
    // timestamp takes part in equality.
    assertTrue(jar.setLastModified(jar.lastModified() + 10000));
    assertNotEquals(info, new ProjectInfo(jp, parent));
    // The third argument is a filter on File, and rejecting every jar name must leave the jar list
    // empty.
    assertTrue(new ProjectInfo(jp, parent, f -> !f.getName().endsWith(".jar")).getJarFiles().isEmpty());
  }
}
