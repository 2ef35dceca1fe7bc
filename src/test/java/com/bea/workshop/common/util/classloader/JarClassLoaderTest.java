/*
 * Checks JarClassLoader, which loads from jars, plain class folders and jars named in a manifest
 * Class-Path, and keeps the jars it reads open until close. After close it reopens a jar on the
 * next read. A manifest cycle must list and open each jar once. The second test checks that the
 * static close reaches every JarClassLoader behind MultiParentClassLoader parents. It also checks
 * that a CloseableRuntime defined through a ClosableClassLoader closes its chain.
 */
package com.bea.workshop.common.util.classloader;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class JarClassLoaderTest {

  @Test
  public void loadsFromJarsFoldersAndManifestClassPaths() throws Exception {
    Path lib = Jars.dir("lib");
    Jars.jar(lib.resolve("sub/c.jar").toFile(), Jars.compile(Jars.dir("c"), "p.C", "package p; public class C {}"), null);
    File a = Jars.jar(lib.resolve("a.jar").toFile(),
        Jars.files(Jars.compile(Jars.dir("a"), "p.A", "package p; public class A {}"), "r/a.txt", "in a"), "missing.jar  sub/c.jar");
    Path folder = Jars.files(Jars.compile(Jars.dir("f"), "p.F", "package p; public class F {}"), "r/f.txt", "in folder");

    JarClassLoader loader = new JarClassLoader(List.of(a, folder.toFile()));
    assertSame(loader, loader.loadClass("p.A").getClassLoader());
    assertSame(loader, loader.loadClass("p.C").getClassLoader());
    assertSame(loader, loader.loadClass("p.F").getClassLoader());
    // A non-null package for a class read from a plain folder shows the loader defines packages
    // for folder classes too.
    assertEquals("p", loader.loadClass("p.F").getPackage().getName());
    URL url = loader.getResource("r/a.txt");
    // Resources found in a jar are handed out as jar: URLs.
    assertEquals("jar", url.getProtocol());
    assertEquals("in a", Jars.read(url.openStream()));
    assertEquals("in folder", Jars.read(loader.getResource("r/f.txt").openStream()));
    assertEquals("in a", Jars.read(loader.getResourceAsStream("r/a.txt")));
    // An absent resource gives null, not an exception.
    assertNull(loader.getResource("r/none.txt"));

    // One descriptor after several reads: the loader keeps a.jar open once and reuses it.
    assertEquals(1, Jars.openCount(a));
    loader.close();
    assertEquals(0, Jars.openCount(a));
    // A read after close reopens the jar, so close releases files without making the loader
    // unusable.
    assertEquals("in a", Jars.read(loader.getResourceAsStream("r/a.txt")));  // opens again
    assertEquals(1, Jars.openCount(a));

    // a manifest cycle through a relative path: each jar listed and opened once
    Path cycle = Jars.dir("cycle");
    File main = Jars.jar(cycle.resolve("main.jar").toFile(), Jars.files(Jars.dir("main"), "r.txt", "main"), "sub/helper.jar");
    // helper's Class-Path "../main.jar" is resolved from the sub folder and leads back to
    // main.jar, closing the cycle.
    File helper = Jars.jar(cycle.resolve("sub/helper.jar").toFile(), Jars.files(Jars.dir("helper"), "r.txt", "helper"), "../main.jar");
    JarClassLoader cyclic = new JarClassLoader(List.of(main));
    // Results come in search order, main first and then helper, and the cycle adds no repeats.
    assertEquals(List.of("main", "helper"), Jars.texts(cyclic.getResources("r.txt")));
    assertEquals(1, Jars.openCount(main));
    assertEquals(1, Jars.openCount(helper));
    cyclic.close();
  }

  @Test
  public void closingWalksTheParents() throws Exception {
    Path lib = Jars.dir("close");
    File one = Jars.jar(lib.resolve("one.jar").toFile(), Jars.files(Jars.dir("one"), "one.txt", "1"), null);
    File two = Jars.jar(lib.resolve("two.jar").toFile(), Jars.files(Jars.dir("two"), "two.txt", "2"), null);
    JarClassLoader first = new JarClassLoader(List.of(one));
    JarClassLoader second = new JarClassLoader(List.of(two));
    // Opening both loaders first gives the close walk open files to release.
    first.open();
    second.open();
    // The loader passed in has no files of its own; its only parent is a MultiParentClassLoader
    // over first and second, so a total of zero shows that close went through the parents.
    JarClassLoader.close(new JarClassLoader(List.of(), new MultiParentClassLoader(first, second)));
    assertEquals(0, Jars.openCount(one) + Jars.openCount(two));

    // a runtime class loaded through a ClosableClassLoader closes its chain
    File runtime = Jars.jar(lib.resolve("runtime.jar").toFile(), Jars.compile(Jars.dir("rt"), "p.R",
        "package p; public class R extends com.bea.workshop.common.util.classloader.CloseableRuntime {}"), null);
    // The parent exposes CloseableRuntime's own loader, so p.R links against the same
    // CloseableRuntime class that the cast below uses.
    JarClassLoader jars = new JarClassLoader(List.of(one), new MultiParentClassLoader(CloseableRuntime.class.getClassLoader()));
    jars.open();
    ClosableClassLoader closable = new ClosableClassLoader(new URL[] {runtime.toURI().toURL()}, jars);
    // R is defined by the ClosableClassLoader from runtime.jar, and its superclass is found
    // through jars and its parent.
    CloseableRuntime r = (CloseableRuntime) closable.loadClass("p.R").getDeclaredConstructor().newInstance();
    assertEquals(1, Jars.openCount(one));
    // Closing the runtime must close the chain from its defining loader down to jars, releasing
    // one.jar.
    r.close();
    assertEquals(0, Jars.openCount(one));
  }
}
