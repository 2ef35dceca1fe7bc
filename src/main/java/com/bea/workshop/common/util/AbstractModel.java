package com.bea.workshop.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * A straightforward implementation of a model object. The basic implementation stores listener
 * objects in thread-safe <tt>Set</tt>s. Most of the <tt>protected</tt> methods can be thought of
 * as "helpers."
 */
public abstract class AbstractModel implements IModel {

  /**
   * Listeners registered through
   * {@link #addListener(com.bea.workshop.common.util.IModel.IListener, String...)} with no
   * properties specified. They are notified of changes to any property.
   */
  private final Set<IListener> globalListeners;

  /**
   * The key of the map is the model property and the value is the set of listeners that are
   * listening for any updates to that property.
   */
  private final Map<String, Set<IListener>> propertySpecificListeners;

  /**
   * Both collections are created here and never replaced, so the locks taken on them always refer
   * to the same objects.
   */
  protected AbstractModel() {
    // A copy-on-write set lets notifyListeners iterate without a lock. A listener added or removed
    // during a notification does not change the round already in progress.
    globalListeners = new CopyOnWriteArraySet<IListener>();
    // A plain HashMap, so every read and write of the map happens while synchronized on it.
    propertySpecificListeners = new HashMap<String, Set<IListener>>();
  }

  /**
   * By default every state is accepted. Subclasses with business rules override this.
   */
  public IStatus validate() {
    return Status.OK_STATUS;
  }

  public final void addListener(IListener listener, String... properties) {
    // No property names means the listener hears every property. A listener registered both
    // globally and for a property is called twice for that property.
    if (properties.length == 0) {
      synchronized (globalListeners) {
        globalListeners.add(listener);
      }
    } else {
      synchronized (propertySpecificListeners) {

        for (String property : properties) {
          Set<IListener> list = propertySpecificListeners.get(property);
          // A property's set is created on its first registration and is never removed, even once
          // it is empty.
          if (list == null) {
            list = new CopyOnWriteArraySet<IListener>();
            propertySpecificListeners.put(property, list);
          }
          // Set semantics make a repeated registration of the same listener for a property a
          // no-op.
          list.add(listener);
        }
      }
    }
  }

  public final void removeListener(IListener listener) {
    synchronized (globalListeners) {
      globalListeners.remove(listener);
    }

    synchronized (propertySpecificListeners) {
      for (Set<IListener> listeners : propertySpecificListeners.values()) {
        listeners.remove(listener);
      }
    }
  }

  protected final void notifyListeners(String property, Object oldValue, Object newValue) {
    // Global listeners are always called before property-specific ones.
    for (IListener listener : globalListeners) {
      listener.propertyChanged(property, oldValue, newValue);
    }

    Set<IListener> listeners;
    // Only the lookup holds the lock. Listener code runs outside it, over the copy-on-write set.
    synchronized (propertySpecificListeners) {
      listeners = propertySpecificListeners.get(property);
    }

    if (listeners != null) {
      for (IListener listener : listeners) {
        listener.propertyChanged(property, oldValue, newValue);
      }
    }
  }

  protected static final String createPropertyIsReadOnlyMessage(String property) {
    return NLS.bind(Resources.propertyIsReadOnly, property);
  }

  private static final class Resources extends NLS {

    static {
      // The bundle is named after AbstractModel's fully qualified class name.
      initializeMessages(AbstractModel.class.getName(), Resources.class);
    }

    public static String propertyIsReadOnly;
  }
}
