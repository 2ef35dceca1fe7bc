/*
 * Checks that ClassLoaderThatDoesntCacheAndLockJars loads classes and resources from a jar without
 * leaving the jar file open, counting this process's descriptors on the jar with Jars.openCount
 * after each read. It reads a jar holding class p.A and r.txt by its file URL and by its jar: URL,
 * then reads a jar with a plus sign in its name. Finally it deletes and rewrites the jar and
 * expects a new loader to see the new contents.
 */
package com.bea.workshop.common.util.classloader;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class ClassLoaderThatDoesntCacheAndLockJarsTest {

  @Test
  public void loadsWithoutHoldingTheJar() throws Exception {
    File jar = new File(Jars.dir("nolock").toFile(), "a.jar");
    Jars.jar(jar, Jars.files(Jars.compile(Jars.dir("a"), "p.A", "package p; public class A {}"), "r.txt", "old"), null);

    ClassLoaderThatDoesntCacheAndLockJars loader = new ClassLoaderThatDoesntCacheAndLockJars(new URL[] {jar.toURI().toURL()}, null);
    // The null parent means p.A can only come from the jar, so this loader must be the class's
    // defining loader.
    assertSame(loader, loader.loadClass("p.A").getClassLoader());
    URL url = loader.getResource("r.txt");
    assertEquals("old", Jars.read(url.openStream()));
    assertEquals("old", Jars.read(loader.getResourceAsStream("r.txt")));
    // Jars.read closes each stream, so zero here shows that neither the URL stream nor
    // getResourceAsStream left the jar open.
    assertEquals(0, Jars.openCount(jar));
    try {
      // A sibling URL resolved against the resource URL names an entry the jar lacks; the test
      // expects FileNotFoundException and still no open descriptor afterwards.
      new URL(url, "missing.txt").openStream();
      fail();
    } catch (FileNotFoundException expected) {
    }
    assertEquals(0, Jars.openCount(jar));

    // the jar: URL of the jar loads the same
    ClassLoaderThatDoesntCacheAndLockJars byJarURL = new ClassLoaderThatDoesntCacheAndLockJars(new URL[] {new URL("jar:" + jar.toURI().toURL() + "!/")}, null);
    assertSame(byJarURL, byJarURL.loadClass("p.A").getClassLoader());
    assertEquals("old", Jars.read(byJarURL.getResource("r.txt").openStream()));
    assertEquals(0, Jars.openCount(jar));
    // The plus in "a+b.jar" checks that the file name survives being turned into a URL and back
    // when the jar is opened.
    File plus = Jars.jar(new File(jar.getParentFile(), "a+b.jar"), Jars.files(Jars.dir("c"), "r.txt", "plus"), null);
    assertEquals("plus", Jars.read(new ClassLoaderThatDoesntCacheAndLockJars(new URL[] {plus.toURI().toURL()}).getResource("r.txt").openStream()));

    assertTrue(jar.delete());
    // The rewritten jar holds r.txt as "new", so the fresh loader must not reuse contents read by
    // the earlier loaders.
    Jars.jar(jar, Jars.files(Jars.dir("b"), "r.txt", "new"), null);
    ClassLoaderThatDoesntCacheAndLockJars again = new ClassLoaderThatDoesntCacheAndLockJars(new URL[] {jar.toURI().toURL()});
    assertEquals("new", Jars.read(again.getResource("r.txt").openStream()));
  }
}
