/*
 * Tests AbstractClassLoaderAdapterFactory through Factory, which adapts a jar File to a
 * JarClassLoader over that jar, lets classes missing from the jar come from a configurable context
 * loader, and maps Supplier to the class p.Hello compiled into the jar. Jars come from the Jars
 * test helper, which compiles source into a folder and packs it. The first test goes through the
 * platform's adapter manager; the second calls the factory's helpers directly.
 */
package com.bea.workshop.common.util.classloader;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.Projects;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Runs a factory as a calling plug-in would write one, registered with the adapter manager in src/test/resources/fragment.xml. */
@RunWith(OsgiRunner.class)
public class AbstractClassLoaderAdapterFactoryTest {

  /** Adapts a jar file: the jar is the class path, {@link #context} the context loader. */
  public static class Factory extends AbstractClassLoaderAdapterFactory {
    /**
     * Static so the test can swap the context loader used by the factory instance that the adapter
     * manager creates; null exercises a factory without one.
     */
    static ClassLoader context;

    protected URL[] getClasspathURLsForAdapter(Object adaptableObject) {
      // The adaptable is cast to File, so any other type fails here.
      return new URL[] {fileToURL((File) adaptableObject)};
    }

    protected ClassLoader getClassLoaderFor(Object adaptableObject) {
      return context;
    }

    /**
     * Every type other than Supplier maps to null.
     */
    protected String getImplementationType(String className) {
      // the mapped adapter type is a JDK one, which the JVM's class path cannot shadow
      return className.equals(Supplier.class.getName()) ? "p.Hello" : null;
    }
  }

  private static File greeterJar(String name) throws Exception {
    // Compiles p.Hello, a Supplier whose constructor takes the jar File and whose get reports that
    // file's name, then packs it as the named jar in the adapt folder.
    return Jars.jar(new File(Jars.dir("adapt").toFile(), name), Jars.compile(Jars.dir("g"), "p.Hello",
        "package p; public class Hello implements java.util.function.Supplier<String> {"
            + " private final java.io.File f; public Hello(java.io.File f) { this.f = f; }"
            + " public String get() { return \"hello from \" + f.getName(); } }"), null);
  }

  @Test
  public void adaptsToACachedLoaderAndToMappedImplementations() throws Exception {
    Path ctx = Jars.compile(Jars.dir("ctx"), "q.Ctx", "package q; public class Ctx {}");
    // A null parent stops the context loader from delegating to the application class path, so
    // q.Ctx can come only from the ctx folder.
    Factory.context = new URLClassLoader(new URL[] {ctx.toUri().toURL()}, null);
    File jar = greeterJar("g.jar");

    ClassLoader loader = Platform.getAdapterManager().getAdapter(jar, ClassLoader.class);
    assertTrue(loader instanceof JarClassLoader);
    // p.Hello is defined by the adapted loader itself, while q.Ctx is delegated to the context
    // loader.
    assertSame(loader, loader.loadClass("p.Hello").getClassLoader());
    assertSame(Factory.context, loader.loadClass("q.Ctx").getClassLoader());
    // A second request for the same jar returns the identical loader, so loaders are cached per
    // adaptable.
    assertSame(loader, Platform.getAdapterManager().getAdapter(jar, ClassLoader.class));

    Supplier<?> greeter = Platform.getAdapterManager().getAdapter(jar, Supplier.class);
    assertEquals("hello from g.jar", greeter.get());
    assertTrue(greeter.getClass().getClassLoader() instanceof JarClassLoader);  // one loader per adapter type
    // A jar whose name contains a space still yields a working adapter.
    assertEquals("hello from g 2.jar", Platform.getAdapterManager().getAdapter(greeterJar("g 2.jar"), Supplier.class).get());

    Factory.context = null;
    // Without a context loader the factory returns null instead of an adapter.
    assertNull(new Factory().getAdapter(greeterJar("other.jar"), Supplier.class));
  }

  @Test
  public void helpers() throws Exception {
    Factory factory = new Factory();
    try {
      // getAdapterList is unsupported and throws.
      factory.getAdapterList();
      fail();
    } catch (UnsupportedOperationException expected) {
    }
    // fileToURL gives null for a file that does not exist.
    assertNull(factory.fileToURL(new File("target/none.jar")));

    // The jar is written into the bundle folder before the bundle is installed, so lib/a.jar
    // exists while lib/missing.jar does not.
    File jar = Jars.jar(new File("target/bundles/adapted.bundle/lib/a.jar").getAbsoluteFile(), Jars.files(Jars.dir("b"), "a.txt", "a"), null);
    Projects.bundle("adapted.bundle", "Bundle-ClassPath: lib/a.jar, lib/missing.jar");
    // Only Bundle-ClassPath entries that exist become URLs, each pointing at the jar file.
    assertArrayEquals(new URL[] {jar.toURI().toURL()}, factory.getURLsForBundle("adapted.bundle"));
    assertEquals(jar.toURI().toURL(), factory.getURLForBundlePath("adapted.bundle", "lib/a.jar"));
    assertNull(factory.getURLForBundlePath("adapted.bundle", "lib/missing.jar"));
    // An unknown bundle gives null rather than an exception.
    assertNull(factory.getURLForBundlePath("no.such.bundle", "lib/a.jar"));
  }
}
