/*
 * Checks that MultiParentClassLoader asks its parents in the order given. Two URLClassLoaders with
 * null parents each read one class folder: only the first holds p.A, only the second holds p.B and
 * only.txt, and both hold r.txt. Classes and single resources must come from the first parent that
 * has them, getResources must list every match in parent order, and a class neither has must fail.
 */
package com.bea.workshop.common.util.classloader;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class MultiParentClassLoaderTest {

  @Test
  public void eachParentIsAskedInTurn() throws Exception {
    Path one = Jars.files(Jars.compile(Jars.dir("one"), "p.A", "package p; public class A {}"), "r.txt", "one");
    Path two = Jars.files(Jars.compile(Jars.dir("two"), "p.B", "package p; public class B {}"), "r.txt", "two", "only.txt", "2");
    ClassLoader first = new URLClassLoader(new URL[] {one.toUri().toURL()}, null);
    ClassLoader second = new URLClassLoader(new URL[] {two.toUri().toURL()}, null);
    MultiParentClassLoader loader = new MultiParentClassLoader(first, second);
    // p.B exists only in the second folder, so the first parent fails and the second defines it.
    assertSame(second, loader.loadClass("p.B").getClassLoader());
    assertSame(first, loader.loadClass("p.A").getClassLoader());
    assertEquals("2", Jars.read(loader.getResource("only.txt").openStream()));
    // r.txt is in both folders and the first parent wins.
    assertEquals("one", Jars.read(loader.getResourceAsStream("r.txt")));
    // getResources concatenates each parent's results in parent order.
    assertEquals(List.of("one", "two"), Jars.texts(loader.getResources("r.txt")));
    try {
      loader.loadClass("p.Missing");
      fail();
    } catch (ClassNotFoundException expected) {
    }
  }
}
