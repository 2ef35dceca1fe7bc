package com.bea.workshop.common.util;

/**
 * A property bag with change notification. Names are plain strings and values are untyped Objects,
 * so callers and implementations must agree on both; getProperty rejects an unknown name with
 * IllegalArgumentException. Listeners register either for all properties or for named ones, and
 * removeListener detaches a listener from every property. Validation comes from IValidatable, so
 * problems are reported as a status rather than thrown.
 */
public interface IModel extends IValidatable {

  /**
   * Provides a convenient way to access any exposed property of this model object. The
   * implementation is up to subclasses.
   * 
   * @param name The name of the property to retrieve.
   * @return The value of the specified property. The returned value will be assignment compatible
   *         with the receiving variable's type and does not have to be the <i>exact</i> type that
   *         the value was stored.
   * @exception NullPointerException If name is null.
   * @exception IllegalArgumentException If name is not recognized / not supported.
   */
  Object getProperty(String name);

  /**
   * Allows for a convenient way to set / provide a new value for any modifiable (i.e., not read
   * only) property of a model object.
   * 
   * @param name The name of the property to change.
   * @param value The new value. Specifying <code>null</code> depending on the target property is
   *          implementation-dependent. The actual type of the value does not <i>have</i> to be
   *          the exact type that is actually being set.
   */
  void setProperty(String name, Object value);

  /**
   * This method allows for properties within this model object to be observed. Listeners can
   * choose to observe all properties by optionally supplying no property name arguments or can
   * register only for specific properties. The implementation of this method is up to subclasses.
   * 
   * @param listener A non-null object that contains some logic to be executed when a property on
   *          this model object changes.
   * @param property Zero or more property names that are being listened on.
   */
  void addListener(IListener listener, String... property);

  /**
   * Removes the given listener from receiving updates of any property updates / changes. The
   * implementation of this method is up to subclasses.
   * 
   * @param listener A non-null object that contains some logic to be removed from being executed
   *          when a property on this model object changes.
   */
  void removeListener(IListener listener);

  /**
   * This listener interface can be implemented by any object that needs to monitor property changes
   * in a model object. No events are guaranteed to be thrown on any particular thread.
   */
  public interface IListener {

    /**
     * Executes any action upon the model changing one of its properties.
     * 
     * @param property The property that changed.
     * @param oldValue The previous value. This value may be <tt>null</tt>.
     * @param newValue The new value. This value may be <tt>null</tt>.
     */
    void propertyChanged(String property, Object oldValue, Object newValue);
  }
}
