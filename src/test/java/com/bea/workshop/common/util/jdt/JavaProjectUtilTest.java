/*
 * Checks JavaProjectUtil on workspace projects. It must tell Java projects from plain or closed
 * ones, and replace a raw classpath entry, writing .classpath only when an entry matched. It must
 * build library entries whose javadoc archive URLs point inside the archive. It must swap plug-ins
 * on the annotation processor factory path, enabling one and disabling the other.
 */
package com.bea.workshop.common.util.jdt;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.Projects;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.apt.core.util.AptConfig;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class JavaProjectUtilTest {

  @Test
  public void javaProjectsAreTold() throws Exception {
    IProject java = Projects.javaProject("isjava").getProject();
    IProject plain = Projects.project("isplain");
    assertTrue(JavaProjectUtil.isJavaProject(java));
    assertFalse(JavaProjectUtil.isJavaProject(plain));
    java.close(null);
    // A closed project no longer counts as a Java project.
    assertFalse(JavaProjectUtil.isJavaProject(java));
  }

  @Test
  public void classpathEntriesAreReplaced() throws Exception {
    IJavaProject jp = Projects.javaProject("replacecp");
    IClasspathEntry a = JavaCore.newLibraryEntry(new Path("/opt/a.jar"), null, null);
    IClasspathEntry b = JavaCore.newLibraryEntry(new Path("/opt/b.jar"), null, null);
    IClasspathEntry c = JavaCore.newLibraryEntry(new Path("/opt/c.jar"), null, null);
    IClasspathEntry[] cp = jp.getRawClasspath();
    // The library entry a sits at index 2 after the two entries the project started with.
    jp.setRawClasspath(new IClasspathEntry[] {cp[0], cp[1], a}, null);
    IFile dotClasspath = jp.getProject().getFile(JavaProjectUtil.DOT_CLASSPATH_FILE);

    long stamp = dotClasspath.getModificationStamp();
    // The unchanged modification stamp shows that a call with no matching entry writes nothing.
    JavaProjectUtil.replaceClasspathEntry(jp, b, c);  // no match: nothing written
    assertEquals(stamp, dotClasspath.getModificationStamp());
    // The IProject overload replaces the entry the same way as the IJavaProject one.
    JavaProjectUtil.replaceClasspathEntry(jp.getProject(), a, b);
    assertEquals(b, jp.getRawClasspath()[2]);
    JavaProjectUtil.replaceClasspathEntry(jp, b, c);
    assertEquals(c, jp.getRawClasspath()[2]);
    // The change must reach the .classpath file itself, not only the in-memory classpath.
    assertTrue(new String(dotClasspath.getContents().readAllBytes()).contains("/opt/c.jar"));

    IProject plain = Projects.project("replaceplain");
    // For a project without the Java nature nothing is written, so no .classpath appears.
    JavaProjectUtil.replaceClasspathEntry(plain, a, b);
    assertFalse(plain.getFile(JavaProjectUtil.DOT_CLASSPATH_FILE).exists());
  }

  private static String javadoc(URL url) {
    // Builds a library entry with a source attachment and an optional javadoc URL, checks that it
    // is not exported, and returns the first extra attribute's value or null when there is none.
    IClasspathEntry e = JavaProjectUtil.newLibraryEntry(new Path("/opt/a.jar"), new Path("/opt/a-src.zip"), url);
    assertEquals(new Path("/opt/a-src.zip"), e.getSourceAttachmentPath());
    assertFalse(e.isExported());
    return e.getExtraAttributes().length == 0 ? null : e.getExtraAttributes()[0].getValue();
  }

  @Test
  public void libraryEntriesPointJavadocArchivesIntoTheArchive() throws Exception {
    // A file URL to a .jar or .zip is wrapped as a jar: URL ending in "!/", so javadoc is read
    // from the archive's root.
    assertEquals("jar:file:/opt/doc.jar!/", javadoc(new URL("file:/opt/doc.jar")));
    assertEquals("jar:file:/opt/doc.zip!/", javadoc(new URL("file:/opt/doc.zip")));
    // URLs already in jar: form and web URLs are kept as given; no URL gives no extra attribute.
    assertEquals("jar:file:/opt/doc.jar!/api/", javadoc(new URL("jar:file:/opt/doc.jar!/api/")));
    assertEquals("http://example.invalid/api/", javadoc(new URL("http://example.invalid/api/")));
    assertNull(javadoc(null));
  }

  /** A plug-in that contributes an annotation processor, as the factory path's plug-in entries need. */
  private static String processorPlugin(String name) throws Exception {
    java.nio.file.Path dir = java.nio.file.Path.of("target/bundles", name);
    java.nio.file.Files.createDirectories(dir);
    // plugin.xml contributes one processor named after the plug-in through the APT factory
    // extension point, with default enabling off.
    java.nio.file.Files.writeString(dir.resolve("plugin.xml"), "<?xml version=\"1.0\"?><?eclipse version=\"3.4\"?><plugin>"
        + "<extension point=\"org.eclipse.jdt.apt.core.annotationProcessorFactory\"><java6processors enableDefault=\"false\">"
        + "<java6processor class=\"" + name + ".Processor\"/></java6processors></extension></plugin>");
    Projects.bundle(name, "Require-Bundle: org.eclipse.jdt.apt.core");
    return name;
  }

  @Test
  public void aptFactoryPathPluginIsReplaced() throws Exception {
    String oldPlugin = processorPlugin("apt.old");
    String newPlugin = processorPlugin("apt.new");
    IJavaProject jp = Projects.javaProject("apt");
    IProject p = jp.getProject();
    JavaProjectUtil.replaceAptFactoryPathPlugin(p, newPlugin, oldPlugin);
    JavaProjectUtil.replaceAptFactoryPathPlugin(p, oldPlugin, newPlugin);
    // After both calls APT is on for the project, apt.new is enabled on the factory path, and
    // apt.old stays listed but disabled.
    assertTrue(AptConfig.isEnabled(jp));
    String factoryPath = new String(p.getFile(JavaProjectUtil.DOT_FACTORYPATH_FILE).getContents().readAllBytes());
    assertTrue(factoryPath, factoryPath.contains("id=\"apt.new\" enabled=\"true\""));
    assertTrue(factoryPath, factoryPath.contains("id=\"apt.old\" enabled=\"false\""));
  }
}
