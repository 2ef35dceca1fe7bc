package com.bea.workshop.common.util.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Subclass of a normal JVM system class loader that allows closing of such a class loader
 * in order to unlock all the jar files that it loaded
 */
public class ClosableClassLoader extends URLClassLoader {

  private JarClassLoader _parent;

  /**
   * @see java.net.URLClassLoader#URLClassLoader(java.net.URL[], java.lang.ClassLoader)
   */
  public ClosableClassLoader(URL[] urls, JarClassLoader parent) {
    super(urls, parent);
    _parent=parent;
  }

  /**
   * Both calls act only on the parent JarClassLoader, which must be non-null.
   */
  public void open() {_parent.open();}
  public void close() {_parent.close();}
}
