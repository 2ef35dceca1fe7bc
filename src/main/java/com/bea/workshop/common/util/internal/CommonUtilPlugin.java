package com.bea.workshop.common.util.internal;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * The plugin entry-point class for plugin "com.bea.workshop.common.util".
 * 
 */
public final class CommonUtilPlugin extends Plugin {

    /**
     * Identifier passed as the plugin id of every status created by this class.
     */
    public static final String PLUGIN_ID = "com.bea.workshop.common.util";

    // Singleton
    private static CommonUtilPlugin plugin;

    /**
     * Constructor.
     */
    public CommonUtilPlugin() {
        // The runtime constructs this class when activating the plugin; each construction replaces
        // the static reference, so getPlugin returns the latest instance and null before any.
        plugin = this;
    }

    /**
     * Get the Plugin instance of this class.
     * 
     * @return the last created instance or null if none has been created
     */
    public static CommonUtilPlugin getPlugin() {
        return plugin;
    }
    
    /**
     * @see org.eclipse.core.runtime.Status
     * 
     * @param msg
     *            Status details
     * @return IStatus with ERROR severity.
     */
    public static IStatus createErrorStatus(String msg) {
        return createErrorStatus(msg, null);
    }

    /**
     * @see org.eclipse.core.runtime.Status
     * 
     * @param e
     *            the caught exception
     * @return IStatus with ERROR severity and the caught exception.
     */
    public static IStatus createErrorStatus(Throwable e) {
        return createErrorStatus(null, e);
    }

    /**
     * @see org.eclipse.core.runtime.Status
     * 
     * @param msg
     *            Error details
     * @param e
     *            the caught exception
     * @return IStatus with ERROR severity and the caught exception.
     */
    public static IStatus createErrorStatus(String msg, Throwable e) {
        String message = msg;
        // An explicit message always wins; only a null message falls back to the exception's own
        // message, which may itself be null.
        if (msg == null && e != null) {
            message = e.getMessage();
        }
        // Every status created here carries the code IStatus.OK (0); only the message and the
        // exception vary.
        return new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, message, e);
    }

    /**
     * @see org.eclipse.core.runtime.CoreException
     * @see org.eclipse.core.runtime.IStatus#ERROR
     * 
     * @param msg
     * @return CoreException wrapping IStatus with ERROR severity
     */
    public static CoreException createCoreException(String msg) {
        return createCoreException(msg, null);
    }

    /**
     * @see org.eclipse.core.runtime.CoreException
     * @see org.eclipse.core.runtime.IStatus#ERROR
     * 
     * @param msg
     * @param e
     * @return CoreException wrapping IStatus with ERROR severity
     */
    public static CoreException createCoreException(String msg, Throwable e) {
        // The wrapped status is built by createErrorStatus, so the same message fallback applies.
        return new CoreException(createErrorStatus(msg, e));
    }
}
