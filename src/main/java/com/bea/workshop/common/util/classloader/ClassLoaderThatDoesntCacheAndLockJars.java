package com.bea.workshop.common.util.classloader;

import com.bea.workshop.common.util.classloader.jarnocache.Handler;
import com.bea.workshop.common.util.classloader.jarnocache.JarProtocolHandlerWithoutLeak;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A class loader that avoids caching and locking the jar files it loads from,
 * by routing jar and file URLs through the "jarnocache" protocol handler.
 *
 */
public class ClassLoaderThatDoesntCacheAndLockJars extends URLClassLoader {

  /**
   * Constructor - called when there is no parent classloader available,
   * so it will try to load whatever it can find locally and not delegate to any parent
   * @param urls the urls and jar files that this class loader requires
   */
  public ClassLoaderThatDoesntCacheAndLockJars(URL[] urls) {
    // URLClassLoader's one-argument constructor delegates to the system class loader as parent.
    super(changeURLProtocol(urls));
  }
  
  /**
   * Constructor - called when there is a parent classloader available,
   * so classes will first try to load from the parent loader first 
   * @param urls the urls and jar files that this class loader requires
   */
  public ClassLoaderThatDoesntCacheAndLockJars(URL[] urls, ClassLoader parent) {
    super(changeURLProtocol(urls), parent);
  }
  
  /**
   * Tries to find a url that is equivalent to <code>name</code> from a local jar or a dir
   * @param name used as a path to search for urls
   * @return a url to a resource whose name is passed in
   */
  public URL findResource(String name){
    URL u = super.findResource(name);
    return changeURLBack(u);
  }

  /**
   * Converts a URL pointing to a open-able resource we recognise into a 
   * URL that gets passed back outside this class loader. For unsupported
   * URLs will simply forward to the original <code>u</code>
   * @param u URL to convert back
   * @return URL that can be sent out
   */
  private URL changeURLBack(URL u) {
    try {
      if (u == null) {
        return null;
      }
      String external = u.toExternalForm();
      // Jar-like URLs are rebuilt with the same protocol, host, port and file but bound to
      // JarProtocolHandlerWithoutLeak. Any other URL is re-parsed from its text, which drops a
      // handler set on it.
      if (external.contains("!") || external.endsWith(".jar")) {
        URL temp = new URL(external);
        return new URL(temp.getProtocol(), temp.getHost(), temp.getPort(), temp.getFile(), new JarProtocolHandlerWithoutLeak());
      }      
      return new URL(external);
    } catch (MalformedURLException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Tries to find an url that is equivalent to <code>name</code> from a local jar or a dir
   * @param name used as a path to search for urls
   * @return an enumeration of urls
   */
  public Enumeration<URL> findResources(String name) throws IOException {
    Vector<URL> ret = new Vector<URL>();
    Enumeration<URL> e = super.findResources(name);
    while(e.hasMoreElements()) {
      URL u = e.nextElement();
      // Order is kept, and every URL goes through changeURLBack.
      ret.add(changeURLBack(u));
    }
    return ret.elements();
  }

  private static URL[] changeURLProtocol(URL[] urls) {
    // The caller's array is rewritten in place and returned.
    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      // directories do not need change
      if (   ( url.getProtocol().equals("file") && !url.getFile().endsWith("/")) 
          || url.getProtocol().equals("jar"    ) ) {
      
        try {
          Handler h = new Handler();
          // The handler is passed directly, so the jarnocache protocol needs no global
          // registration. Example: file:/lib/a.jar and jar:file:/lib/a.jar!/ get protocol
          // jarnocache and path /lib/a.jar!/.
          String file = url.getProtocol().equals("jar") ? new URL(url.getFile()).getFile() : url.getFile() + "!/";
          urls[i] = new URL("jarnocache", url.getHost(), url.getPort(), file, h);
        } catch (MalformedURLException e) {
          e.printStackTrace();
          assert(false);
        }
      }
    }

    return urls;
  }


}
