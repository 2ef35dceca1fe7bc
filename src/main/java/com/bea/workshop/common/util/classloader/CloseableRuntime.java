package com.bea.workshop.common.util.classloader;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract class to be extended to mark domain...
 * unlock all jar files that are locked in class loaders
 * and in parent of its 
 */
public abstract class CloseableRuntime {

  /**
   * Close this runtime, and everyone that it depends on
   */
  public void close() {
    // Starts from the loader that defined the concrete subclass and walks up through its parents.
    closeClassLoader(getClass().getClassLoader(), new HashSet<ClassLoader>());
  }

  /**
   * Given a class loader closes it and then goes through its parents to close them, too
   * @param classLoader the class loader which will be closed
   * @param cyclicCheck check to ensure we dont get into infinite cycle
   */
  private static void closeClassLoader(ClassLoader classLoader, Set<ClassLoader> cyclicCheck) {
    if (classLoader == null) {
      return;
    }
    
    // A loader reachable through several MultiParentClassLoader paths is visited once, and a
    // parent cycle cannot loop.
    if (cyclicCheck.contains(classLoader)) {
      return;
    }
    cyclicCheck.add(classLoader);
    
    if (classLoader instanceof ClosableClassLoader) {
      ((ClosableClassLoader)classLoader).close();
      // The parent is usually the JarClassLoader just closed. Closing it again returns at once,
      // since it is no longer open.
      closeClassLoader(classLoader.getParent(),cyclicCheck);
    } else if (classLoader instanceof JarClassLoader) {
      ((JarClassLoader)classLoader).close();
      closeClassLoader(classLoader.getParent(),cyclicCheck);
    } else if (classLoader instanceof MultiParentClassLoader) {
      // Every parent is closed, not just getParent.
      ClassLoader[] parents = ((MultiParentClassLoader)classLoader).getAllParents();
      for (ClassLoader parent : parents) {
        closeClassLoader(parent, cyclicCheck);
      }
    } else {
      closeClassLoader(classLoader.getParent(),cyclicCheck);
    }
  }
  
}
