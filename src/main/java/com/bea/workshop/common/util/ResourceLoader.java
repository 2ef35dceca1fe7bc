/*
 * Loads the resource bundle for a class with the default locale and that class's own loader, and
 * returns its messages either as stored or with numbered placeholders filled in through NLS.
 */
package com.bea.workshop.common.util;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * Reads the messages of a class from the properties bundle named after its fully qualified class
 * name (for example <tt>com/bea/workshop/common/util/jdt/ClassUtil.properties</tt>), the same
 * convention as the NLS bundles of this plug-in.
 */
public class ResourceLoader {

  private final ResourceBundle bundle;

  public ResourceLoader(Class<?> owner) {
    // The owner's class loader lets the bundle be found beside the owner class; getBundle throws
    // MissingResourceException when no bundle exists.
    bundle = ResourceBundle.getBundle(owner.getName(), java.util.Locale.getDefault(), owner.getClassLoader());
  }

  /**
   * @return the message stored under the key
   */
  public String resource(String key) {
    // getString throws MissingResourceException for an unknown key.
    return bundle.getString(key);
  }

  /**
   * @return the message stored under the key, with {0}, {1}... replaced by the arguments
   */
  public String resource(String key, Object[] args) {
    return NLS.bind(resource(key), args);
  }
}
