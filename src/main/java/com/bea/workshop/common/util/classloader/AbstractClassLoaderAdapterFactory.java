package com.bea.workshop.common.util.classloader;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.jdt.ClasspathUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Base class for Eclipse adapter factories that return a {@code ClassLoader}
 * object for some given adapting object.
 *
 */
public abstract class AbstractClassLoaderAdapterFactory implements IAdapterFactory
{

  /**
   * <p>This method is synchronized as the {@link IAdapterFactory} contract
   * states that this method could be called across multiple threads.
   * </p>
   */
  public synchronized Object getAdapter(Object adaptableObject, Class adapterType) {
    // Equal keys share one cache slot. The default key is built from the adapter type and the
    // adaptable object.
    assert adapterType != null;

    ClassLoader loader = null;
    final Key key = getCacheKey(adaptableObject, adapterType);

    // Check to see if we have a cached ClassLoader for the given key
    final SoftReference<ClassLoader> ref = _cache.get(key);
    // The soft reference lets the garbage collector drop an unused loader. A cleared reference
    // reads as null, and the loader is then rebuilt below.
    if (ref != null) { 
      loader = ref.get();
    }  // else, we have an empty cache so just create a new ClassLoader
    
    // An expired key forces a fresh loader even when the cached one is still reachable. Key
    // equality ignores the expired flag, so the put below replaces the existing entry.
    if (loader == null || key.hasExpired()) {
      // Create a new ClassLoader
      loader = instantiateClassLoader(adaptableObject, adapterType);
      // A failed build leaves any existing cache entry in place and yields no adapter.
      if (loader == null) {
        LoggingService.logWarning(CommonUtilPlugin.getPlugin(), "unable to instantiate a classloader for " + adaptableObject);
        return null;
      }
      
      LoggingService.logDebug(CommonUtilPlugin.getPlugin(), "refreshing classloader cache for: " + adaptableObject);
      _cache.put(key, new SoftReference<ClassLoader>(loader));
    }  // else, re-use ClassLoader from the cache

    assert loader != null;
    // When the requested type is ClassLoader or a subclass of it, the cached loader itself is the
    // adapter. Any other type gets a new implementation instance on every call; only the loader is
    // cached.
    if (ClassLoader.class.isAssignableFrom(adapterType)) {
      return loader;
    } else {  // append more specific type
      String implementation = getImplementationType(adapterType.getName());
      return (implementation != null) ? 
                getAdapterInstance(loader, adapterType, implementation, adaptableObject) : 
                null;
    }
  }

  /**
   * Java class for the fields that uniquely identify the 
   * context to which a particular ClassLoader belongs.
   */
  protected class Key {
    /**
     * @param type the class object representing the current generated type
     * @param expired has this classloder expired
     * @param args other arguments that will affect the computation of the hashcode
     */
    public Key(Class type, boolean expired, Object... args) {
      assert type != null;
      // The hash is computed once, and Key keeps no reference to the type or the arguments.
      _hashcode = calculateHashCode(type, args);
      _expired  = expired;
    }
    
    public int hashCode() {
      return _hashcode;
    }
    
    /** 
     * Calculate the hash code for this object.  Subclasses may override
     * this method with an appropriate algorithm that uniquely identifies the  
     * context of this ClassLoader.
     */
    protected int calculateHashCode(Class type, Object... args) {
      // Example with one argument: 37 * (37 * 17 + h(type)) + h(arg) = 23273 + 37 * h(type) +
      // h(arg). Int overflow wraps silently. Every argument must be non-null.
      int result = 17;
      result = 37*result + type.hashCode();
      for (Object obj : args) {
        result = 37*result + obj.hashCode();
      }
      return result;
    }
    
    public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof Key)) return false;
      // Keys are equal whenever their hash codes match; the expired flag plays no part in
      // equality.
      return _hashcode == ((Key) o)._hashcode;
    }
    
    public String toString() {
      return "Key: " + _hashcode + " expired: " + _expired;
    }
    
    /**
     * Has the ClassLoader for this key expired.
     */
    public boolean hasExpired() {
      return _expired;
    }
    
    private final int _hashcode;
    private final boolean _expired;
  }

  /**
   * Returns a {@link Key} object that uniquely identifies a particular
   * {@code ClassLoader}. Returns a non-expired {@link Key} object by default,
   * subclasses can override this behavior if need be. 
   * 
   *
   * @see #instantiateClassLoader
   */  
  protected Key getCacheKey(Object adaptableObject, Class adapterType) {    
    // Default keys never expire, so a loader is replaced only after its soft reference has been
    // cleared.
    return new Key(adapterType, false, adaptableObject);
  }

  /**
   * Instantiate a new {@link JarClassLoader} with a given adaptable Object.  
   * Appending the {@link Class}'s bundle class loader (the class being the generated 
   * type) as a second parent {@link ClassLoader}.
   * 
   * The implementation uses {@link #getClassLoaderFor}, {@link #getClasspathURLsForAdapter}
   * and {@link #getImplementationType} to compute all the context data necessary for instantiation
   * 
   * @param adaptableObject
   * @param adapterType
   * @return {@link ClassLoader} instance, <code>null</code> if a {@link ClassLoader} object
   * is unable to be instantiated.
   */  
  protected ClassLoader instantiateClassLoader(Object adaptableObject, Class adapterType) {
    /* 
     * Look up the owning project for the given adapting object.  This owning project
     * will provide the JARs and the parent ClassLoader for the dynamically created 
     * JarClassLoader
     */    
    final ClassLoader parentLoader = getClassLoaderFor(adaptableObject);

    // Making sure the implementation exists if an implementation mapping or a classloader is available
    String implementation = getImplementationType(adapterType.getName());
    // A mapped implementation needs a loader from the adaptable object's context. Without one, no
    // loader is built and the caller gets null.
    if (implementation != null && parentLoader == null) {
      return null;
    }
    
    // Providing the classloader of the generated adapter type as an extra parent guarantees that the generated
    // adapter type will be loadable, and most importantly will be a different Class object than loaded
    // by the given context of the <code>adaptableObject</code>.
    final ClassLoader bundleLoader = adapterType.getClassLoader();
    // Without a context loader, the adapter type's own loader is the only parent.
    final ClassLoader parent = parentLoader != null ? new MultiParentClassLoader(parentLoader, bundleLoader) : bundleLoader;
    
    URL[] urls = getClasspathURLsForAdapter(adaptableObject);
    
    // With no class path URLs the parent itself is returned, not a JarClassLoader.
    if (urls.length == 0) {
      return parent;
    }
    
    final List<File> files = new ArrayList<File>(urls.length);
    for (URL url : urls) {      
        // The URI form decodes the path, so file:/a%20b/x.jar becomes /a b/x.jar.
        files.add(new File(URI.create(url.toString())));
    }
    return new JarClassLoader(files, parent);
  }  

  /**
   * Returns the URLs associated with the given adapting object.
   * 
   * @param adaptableObject
   * @return array of URL objects
   */
  protected abstract URL[] getClasspathURLsForAdapter(Object adaptableObject);

  /**
   * Returns the parent classloader associated with the given adapting object.
   * 
   * @param adaptableObject
   */
  protected abstract ClassLoader getClassLoaderFor(Object adaptableObject);
  
  /**
   * Given a class name return the class name of the implementation,
   * generated class, that the {@link JarClassLoader} should load.
   * 
   * @param classname
   * @return fully qualified classname, <code>null</code> if no mapping
   * exists for the given <code>className</code>
   */
  protected abstract String getImplementationType(String className);

  public Class[] getAdapterList() {  	
    // Callers asking for the adapter list get an exception, not an empty array.
    throw new UnsupportedOperationException(getClass().getName() + ".getAdapterList is unsupported");
  }
  
  /**
   * Get an instance of the <code>implementation</code> type based on an ordered set of
   * constraints: 
   * <ol>
   *  <li>the implementation type is a valid subtype of <code>adapterType</code></li>
   *  <li>the implementation type has a constructor assignable by <code>constructorArg</code></li>
   *  <li>the implementation type has a default constructor</li>
   * </ol>
   * 
   * @param loader the ClassLoader from which to load the given <code>implementation</code> type
   * @param adapterType the type checked to see if the adapter is assignable
   * @param implementation the type of the object to instantiate
   * @param constructorArg the class assignable from the first parameter in each constructor of 
   * the implementation type   
   * @return an instance, or <code>null</code> if no instance can be instantiated
   */
  protected Object getAdapterInstance(ClassLoader loader, Class adapterType, String implementation, Object constructorArg) {
    assert adapterType != null;
    assert loader != null;
    assert implementation != null;

    final String type = adapterType.getName();
    
    try {
      final Class clazz = loader.loadClass(implementation);
      if (clazz == null) {
        throw new ClassNotFoundException("Unable to find implementation type: " + implementation + "  mapped from: " + type);
      }

      if (!adapterType.isAssignableFrom(clazz)) {
        LoggingService.logError(CommonUtilPlugin.getPlugin(), 
            getClass().getName()+": incorrect implementation mapping, " + implementation + 
                                        " is not assignable to " +
                                        type);
        return null;
      }
      
      // constructorArg must be non-null. The match uses its runtime class, so a constructor that
      // declares a supertype or an interface of it also qualifies.
      Class argumentType = constructorArg.getClass();
      Constructor[] constructors = clazz.getConstructors();
      // getConstructors returns public constructors in no defined order, so when several
      // one-argument constructors match, which one runs is unspecified. A constructor that throws
      // is logged, and the search moves on to the next candidate and finally to the default
      // constructor.
      for (Constructor constructor : constructors) {
        Class[] parameterTypes = constructor.getParameterTypes();
        // Creates an instace only if there is a constructor that accepts the given <code>argumentType</code>
        if (parameterTypes.length == 1 && parameterTypes[0].isAssignableFrom(argumentType)) {
          try {
            return constructor.newInstance(constructorArg);
          } catch (InvocationTargetException ite) {
            LoggingService.logWarning(CommonUtilPlugin.getPlugin(), ite.getLocalizedMessage());
          }
        }        
      }
      
      // Attempting to create an adapter with a default constructor
      return clazz.newInstance();
    } catch (ClassNotFoundException cnfe) {
      // Failures to load or instantiate are logged and end in null rather than an exception.
      LoggingService.logException(CommonUtilPlugin.getPlugin(), 
                                  cnfe, 
                                  "Unable to instantiate class: " + implementation + 
                                                "\nfrom classloader: " + loader);
    } catch (InstantiationException ie) {
      LoggingService.logException(CommonUtilPlugin.getPlugin(), 
                                  ie, 
                                  "Unable to instantiate class: " + implementation + 
                                                "\nfrom classloader: " + loader);
    } catch (IllegalAccessException iae) {
      LoggingService.logException(CommonUtilPlugin.getPlugin(), 
                                  iae, 
                                  "Unable to instantiate class: " + implementation + 
                                                "\nfrom classloader: " + loader);
    }
    
    return null;
  }

  /**
   * Utility method to convert a {@link File} object to a equivalent {@link URL}
   * object.
   *
   * <b>NOTE:</b> if the specified <code>file</code> does not exist, then <code>null</code> will be
   * returned and an error logged
   *
   * @param file file object, assumed to be an existing file 
   * @return the {@link URL} object for the given <code>file</code>, <code>null</code> if 
   * the URL cannot be constructed
   */
  protected URL fileToURL(File file) {
    // Checked first so that a missing file yields null and a log entry rather than a URL to
    // nothing.
    if (!file.exists()) {
      LoggingService.logError(CommonUtilPlugin.getPlugin(), "attempting to load non-existent file: " + file);
      return null;
    }
    
    try {
      // Going through toURI escapes the path, so /a b/x.jar gives file:/a%20b/x.jar.
      return file.toURI().toURL();
    } catch (MalformedURLException murle) {
      LoggingService.logException(CommonUtilPlugin.getPlugin(), murle);
      return null;
    }    
  }

  /**
   * Get the set of fully-qualified {@link URL} objects associated with the specified bundle.
   *
   * @param bundleId string representing the unique bundle id
   * @return array of URL for the given <code>bundleId</code>
   */
  protected URL[] getURLsForBundle(String bundleId) {
    final List<URL> urls = new ArrayList<URL>();

    try {
      final List<IPath> paths = ClasspathUtil.getPluginClasspath(bundleId);
      for (IPath path : paths) {
        // Entries that do not exist are dropped, so the array may be shorter than the plugin class
        // path. It is empty when the class path lookup itself fails.
        final URL url = fileToURL(new File(path.toString()));
        if (url != null) urls.add(url);
      } 
    } catch (CoreException ce) {
      LoggingService.logException(CommonUtilPlugin.getPlugin(), ce);
    }
    
    return urls.toArray(new URL[urls.size()]);
  }
  
  
  /**
   * Obtain an {@link URL} pointing to a file in a given bundle
   * 
   * @param bundleSymbolicName Bundle ID, if the <code>file</code> refers to a file in the Eclipse workspace
   * @param path relative location to a file within a bundle 
   * @return a full URL to a file in a bundle specified by the given <code>bundleId</code> and <code>file</code> arguments.
   *  <code>null</code> if a non-null {@link URL} could not be found
   */
  protected URL getURLForBundlePath(String bundleSymbolicName, String path) {
    assert bundleSymbolicName != null;
    assert path != null;
    return getURLForBundlePath(bundleSymbolicName, new Path(path));
  }
  
  /**
   * Obtain an {@link URL} pointing to a file in a given bundle
   * 
   * @param bundleSymbolicName Bundle ID, if <code>path</code> refers to a file in the Eclipse workspace
   * @param path relative location to a file within a bundle 
   * @return a full URL to a file in a bundle specified by the given <code>bundleId</code> and <code>path</code> arguments.
   *  <code>null</code> if a non-null {@link URL} could not be found
   */
  protected URL getURLForBundlePath(String bundleSymbolicName, IPath path) {
    assert bundleSymbolicName != null;
    assert path != null;
    
    final Bundle bundle = Platform.getBundle(bundleSymbolicName);
    // A missing bundle is logged as an exception but not thrown.
    if (bundle == null) {
      LoggingService.logException(CommonUtilPlugin.getPlugin(), 
                                  new NullPointerException("Failed to locate bundle: " + bundleSymbolicName));
      return null;  // Bundle was not valid, ensuring that we log and exception
    }
    
    URL url = FileLocator.find(bundle, path, null /* relativePath */);
    if (url == null) {   // file not correct, ensuring that we log and exception
      LoggingService.logException(CommonUtilPlugin.getPlugin(), 
                                  new Exception("File not found: " + path + 
                                                         " in bundle " + bundleSymbolicName));
      return null;  
    }
    
    /* 
     * Convert the bundle URL into a file URL; on failure the bundle URL is returned
     */
    try {
      url = FileLocator.toFileURL(url);
    } catch (IOException ioe) {
      LoggingService.logException(CommonUtilPlugin.getPlugin(), ioe);
    }
    
    return url;
  }

  /** Map of cache keys to previously created class loaders  */
  private final Map<Key,SoftReference<ClassLoader>> _cache = new HashMap<Key, SoftReference<ClassLoader>>();
}
