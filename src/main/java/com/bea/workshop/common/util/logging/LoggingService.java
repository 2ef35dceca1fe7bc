package com.bea.workshop.common.util.logging;

import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.internal.CommonUtilPlugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Entry point to the logging service. Wraps Platform{add,remove}LogListener; listeners must be removed before plugins are unloaded.
 * logDebug: logged only if the global or plugin-scoped debug option is enabled and the plugin is not matched by the global debug filter.
 * logInfo: always logged. logException: an exception was caught. logFatal: an unrecoverable error has occurred. logError: possible
 * state corruption. logWarning: a possibly recoverable problem. traceException: logs an exception at info level. Console output of
 * each kind of message is controlled by the matching "console" options.
 */

public class LoggingService {
	private static ResourceLoader _resourceLoader = new ResourceLoader(LoggingService.class);

  private static final String OPTION_DEBUG = "/debug";

  private static final String OPTION_DEBUG_CONSOLE = "/debug/console";

  /**
   * Global keys are appended to the logging bundle's symbolic name, giving
   * "<bundle>/workshop/debug".
   */
  private static final String OPTION_GLOBAL_DEBUG = "/workshop" + OPTION_DEBUG;
  private static final String OPTION_GLOBAL_INFER_CALLER = "/workshop/inferCaller";
  /**
   * Null means not read yet. Once read, the value is kept, so later changes to the platform
   * options are not seen.
   */
  private static Boolean _globalDebugOption = null;
  private static Boolean _globalInferCallerOption = null;

  /**
   * Global options, resolved against the logging bundle.
   */
  private static final String OPTION_GLOBAL_DEBUG_CONSOLE = "/workshop" + OPTION_DEBUG_CONSOLE;
  private static final String OPTION_GLOBAL_DEBUG_FILTER = "/workshop" + OPTION_DEBUG + "/filter";
  private static final String OPTION_GLOBAL_ERROR_CONSOLE = "/workshop/error/console";
  private static final String OPTION_GLOBAL_FATAL_CONSOLE = "/workshop/fatal/console";
  private static final String OPTION_GLOBAL_INFO_CONSOLE = "/workshop/info/console";
  private static final String OPTION_GLOBAL_WARNING_CONSOLE = "/workshop/warning/console";

  /**
   * Lazy loading.
   */
  private static ILog _logInstance = null;
  private static String _loggingBundleName = null;

  private static SimpleDateFormat _formatter = null;

  /**
   * inferCaller skips stack frames of this class to find the outside caller.
   */
  private static String STACK_TRACE_ROOT_CLASS = LoggingService.class.getName();

  /**
   * Keys are weak, so a cached id does not keep an unloaded plugin reachable.
   */
  private static WeakHashMap<Plugin, String> _pluginIDs = new WeakHashMap<Plugin, String>();
  /**
   * Holds false results too and is never cleared, so each option is read from the platform once.
   */
  private static HashMap<String, Boolean> _options = new HashMap<String, Boolean>();
  private static List<Pattern> _globalFilterOption;
  /**
   * Holds each plugin id's filter result for the life of the class.
   */
  private static Map<String, Boolean> _filteredPlugins = new HashMap<String, Boolean>();



  /**
   * Safe: wrapped.
   * 
   * @param listener
   */
  public static void addLogListener(ILogListener listener) {
    Platform.addLogListener(listener);
  }

  /**
   * Lazy loading.
   * 
   * @return Value of the global workshop debug option for platform options.
   */
  private static synchronized boolean getGlobalDebugOption() {
    if (_globalDebugOption == null) {
      _globalDebugOption = isOptionEnabled(getLoggingBundleName(), OPTION_GLOBAL_DEBUG);
    }
    return _globalDebugOption;
  }

  /**
   * Lazy loading.
   * 
   * @return Value of the global workshop debug filter option for platform options.
   */
  private static synchronized List<Pattern> getGlobalDebugFilterOption() {
    if (_globalFilterOption == null) {
      _globalFilterOption = new ArrayList<Pattern>();
      String value = getOptionValue(getLoggingBundleName(), OPTION_GLOBAL_DEBUG_FILTER);
      if (value != null) {
        // The filter is a comma-separated list of regular expressions, and blank entries are
        // dropped. " a.* , ,b " gives two patterns, "a.*" and "b".
        final String[] filters = value.split(",");
        for (String next : filters) {
          next = next.trim();
          if (next.length() > 0)
            _globalFilterOption.add(Pattern.compile(next));
        }
      }
    }
    return _globalFilterOption;
  }

  /**
   * Lazy loading.
   * 
   * @return Value of the global inferCaller option for platform options.
   */
  private static synchronized boolean getGlobalInferCallerOption() {
    if (_globalInferCallerOption == null) {
      _globalInferCallerOption = isOptionEnabled(getLoggingBundleName(), OPTION_GLOBAL_INFER_CALLER);
    }
    return _globalInferCallerOption;
  }

  /**
   * Lazy caching.
   * 
   * @return Bundle-scoped instance of ILog.
   */
  private static synchronized ILog getLogInstance() {
    if (_logInstance == null) {
      // Every entry goes through this bundle's log, whichever plugin logs it. The calling plugin
      // appears only as the status plugin id.
      _logInstance = Platform.getLog(CommonUtilPlugin.getPlugin().getBundle());
    }
    return _logInstance;
  }

  /**
   * Lazy caching.
   * 
   * @return Our logging bundle name.
   */
  private static synchronized String getLoggingBundleName() {
    if (_loggingBundleName == null) {
      _loggingBundleName = CommonUtilPlugin.getPlugin().getBundle().getSymbolicName();
    }
    return _loggingBundleName;
  }

  /**
   * Gets the option value.
   * 
   * @param pluginID The plugin id.
   * @param option The option.
   * @return The option value.
   */
  private static String getOptionValue(String pluginID, String option) {
    if (pluginID != null && option != null) {
      // Keys are plain concatenation, so "<pluginId>" with "/debug" gives "<pluginId>/debug".
      String fullyQualifiedOption = pluginID + option;
      return Platform.getDebugOption(fullyQualifiedOption);
    }
    return null;
  }

  /**
   * Lazy loading.
   * 
   * @param plugin
   * @return The plugin id associated with the plugin.
   */
  private static synchronized String getPluginID(Plugin plugin) {
    // A null plugin is never stored, so that path recomputes the id on every call.
    String pluginID = _pluginIDs.get(plugin);
    if (pluginID == null) {
      if (plugin != null) {
        Bundle sourceBundle = plugin.getBundle();
        
        if( sourceBundle != null) {
        	pluginID = sourceBundle.getSymbolicName();
        	assert pluginID != null : "Plugin ID was not found.";
        	  // Add to collection.
            _pluginIDs.put(plugin, pluginID);
        }
        else {
        	// Without a bundle the class name is used and not cached.
        	pluginID = plugin.getClass().getName();
        }
      }
      else {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // stack[0] is this method, stack[1] the public method of this class that called it, and
        // stack[2] the caller of that method.
        pluginID = stack[2].getClassName();
      }
    }
    assert pluginID != null : "Plugin ID was null.";
    return pluginID;
  }

  /**
   * Infers the calling method from the stack when no other data is available.
   * 
   * @param callerID Default to name of caller if no way to infer.
   * @return The infered caller.
   */
  private static String inferCaller(String callerID) {
    // stack[0] is this method, so the first loop stops at a frame of this class. The second loop
    // then returns the first frame outside it.
    StackTraceElement[] stack = new Throwable().getStackTrace();
    int ix = 0;
    for (; ix < stack.length; ix++) {
      StackTraceElement frame = stack[ix];
      String cname = frame.getClassName();
      if (cname.equals(STACK_TRACE_ROOT_CLASS)) {
        break;
      }
    }
    for (; ix < stack.length; ix++) {
      StackTraceElement frame = stack[ix];
      String cname = frame.getClassName();
      if (!cname.equals(STACK_TRACE_ROOT_CLASS)) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[ ");
        buffer.append(cname);
        buffer.append(".");
        buffer.append(frame.getMethodName());
        buffer.append("(");
        buffer.append(frame.getFileName());
        buffer.append(":");
        buffer.append(frame.getLineNumber());
        // Gives a prefix such as "[ a.B.run(B.java:42) ] ==> " before the message.
        buffer.append(") ] ==> ");
        return buffer.toString();
      }
    }
    // Reached only if every frame from the first match on belongs to this class.
    return "[ ??" + callerID + "?? ] ==>";
  }

  /**
   * Method wrapper.
   * 
   * @param plugin
   * @param option
   * @return Flag indicating if an option is enabled.
   */
  public static boolean isOptionEnabled(Plugin plugin, String option) {
    String pluginID = getPluginID(plugin);
    return isOptionEnabled(pluginID, option);
  }

  /**
   * Cached lookup of a boolean platform debug option.
   * 
   * @param pluginID
   * @param option
   * @return Flag indicating if an option is enabled.
   */
  private static synchronized boolean isOptionEnabled(String pluginID, String option) {
    // A null id or option reads as disabled. Error-level calls pass a null local console option,
    // so only the global option can send them to the console.
    if (pluginID != null && option != null) {
      String fullyQualifiedOption = pluginID + option;
      Boolean optionValue = _options.get(fullyQualifiedOption);
      if (optionValue == null) {
        final String value = getOptionValue(pluginID, option);
        // Only "true", in any case, enables an option. A missing value or any other text counts as
        // false.
        optionValue = (value == null) ? false : value.equalsIgnoreCase("true");
        _options.put(fullyQualifiedOption, optionValue);
      }
      return optionValue;
    }
    return false;
  }

  /**
   * Cached check whether the plugin id matches one of the global debug filters.
   * 
   * @param pluginID
   * @return Flag indicating if debug output of the plugin is filtered out.
   */
  private static synchronized boolean isPluginDebugFiltered(String pluginID) {
    Boolean filterCheck = _filteredPlugins.get(pluginID);
    if (filterCheck == null) {
      final List<Pattern> filters = getGlobalDebugFilterOption();
      filterCheck = false;
      for (Pattern filter : filters) {
        final Matcher matcher = filter.matcher(pluginID);
        // matches() needs the whole id to match. "com\.x\..*" filters "com.x.y", but "x" alone
        // filters nothing.
        filterCheck = matcher.matches();
        if (filterCheck)
          break;
      }
      _filteredPlugins.put(pluginID, filterCheck);
    }
    return filterCheck;
  }

  /**
   * Generic logging method with default attribute values. Handles level determination and console output.
   * 
   * @param pluginId
   * @param message
   * @param level
   * @param throwable
   * @param localConsoleCode null permitted!
   * @param globalConsoleCode
   * @param child nullable
   */
  private static void log(String pluginId, String message, int level, Throwable throwable, String localConsoleCode, String globalConsoleCode,
      IStatus child) {
    log(pluginId, message, level, throwable, localConsoleCode, globalConsoleCode, child, false);
  }

  private static void log(String pluginId, String message, int level, Throwable throwable, String localConsoleCode, String globalConsoleCode,
      IStatus child, boolean fatal) {

    // The global console option is read against the logging bundle and the local one against the
    // calling plugin. Either one is enough.
    boolean toConsole = isOptionEnabled(getLoggingBundleName(), globalConsoleCode) || isOptionEnabled(pluginId, localConsoleCode);
    ILog logInstance = getLogInstance();

    if (getGlobalInferCallerOption()) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(inferCaller(pluginId));
      // A null message is appended as the text "null" when the caller prefix is on.
      buffer.append(message);
      message = buffer.toString();
    }
    IStatus status = null;
    if (child != null) {
      // With a child, the status keeps the given level rather than one taken from the child. The
      // level is also used as the status code.
      status = new MultiSeverityStatus(pluginId, level, level, new IStatus[] { child }, (message != null) ? message : "", throwable, fatal);
    }
    else {
      // Severity comes before the plugin id in this constructor, unlike MultiSeverityStatus.
      status = new WlwStatus(level, pluginId, level, (message != null) ? message : "", throwable, fatal);
    }
    // The entry goes to the platform log even when console output is off.
    logInstance.log(status);

    if (toConsole) {
      streamStatus(status);
    }
  }

  public static void logDebug(Plugin callingPlugin, String message) {
    logDebug(getPluginID(callingPlugin), message);
  }

public static void logDebug(String callingPluginId, String message) {
	// The default option resolves to "<pluginId>/debug".
	logDebug(callingPluginId, OPTION_DEBUG, message);
}
  
  public static void logDebug(Plugin callingPlugin, String option, String message) {
    logDebug(getPluginID(callingPlugin), option, message, false);
  }

  public static void logDebug(Plugin callingPlugin, String option, String message, boolean explicitOption) {
    logDebug(getPluginID(callingPlugin), option, message, explicitOption);
  }

  public static void logDebug(String callingPluginId, String option, String message) {
    logDebug(callingPluginId, option, message, false);
  }
  
 /**
  * The main filtered call for debug.
  * @param callingPluginId
  * @param option
  * @param message
  * @param explicitOption
  */
  public static void logDebug(String callingPluginId, String option, String message, boolean explicitOption) {
	    if(!isPluginDebugFiltered(callingPluginId)) {
	      // Filtered plugins never log debug output. Otherwise a message logs when the plugin's
	      // own option is on, or when the global debug option is on. With explicitOption set, the
	      // global option is ignored.
	      if( (!explicitOption && getGlobalDebugOption()) || isOptionEnabled(callingPluginId, option)) {
	    	  	// Debug messages are recorded at INFO. Console output follows
	    	  	// "<pluginId>/debug/console" or the global debug console option.
	    	  	log(callingPluginId, message, IStatus.INFO, null, OPTION_DEBUG_CONSOLE, OPTION_GLOBAL_DEBUG_CONSOLE, null);
	      }
	    }
  }

  public static void logError(Plugin callingPlugin, String message) {
    logError(getPluginID(callingPlugin), message);
  }

  public static void logError(String callingPluginId, String message) {
    log(callingPluginId, message, IStatus.ERROR, null, null, OPTION_GLOBAL_ERROR_CONSOLE, null);
  }

  public static void logFatal(Plugin callingPlugin, String message) {
    logFatal(getPluginID(callingPlugin), message);
  }

  public static void logFatal(String callingPluginId, String message) {
    // The message is wrapped in a new Exception so a stack trace is recorded. This overload alone
    // uses the fatal console option, while the other logFatal overloads use the error console
    // option.
    log(callingPluginId, message, IStatus.ERROR, new Exception(_resourceLoader.resource("message.fatal.exception", new Object[]{ message })), null, OPTION_GLOBAL_FATAL_CONSOLE, null, true);
  }

  public static void logFatal(Plugin callingPlugin, Throwable throwable) {
    logFatal(getPluginID(callingPlugin), throwable);
  }

  public static void logFatal(String callingPluginId, Throwable throwable) {
    // The throwable must not be null, since its message is read first.
    log(callingPluginId, throwable.getLocalizedMessage(), IStatus.ERROR, throwable, null, OPTION_GLOBAL_ERROR_CONSOLE, null, true);
  }

  public static void logFatal(Plugin callingPlugin, CoreException coreException) {
    logFatal(getPluginID(callingPlugin), coreException);
  }

  public static void logFatal(String callingPluginId, CoreException coreException) {
    IStatus status = coreException.getStatus();
    // The exception's own status is attached as a child, so the console output prints it too. It
    // does not change the reported ERROR severity.
    log(callingPluginId, status.getMessage(), IStatus.ERROR, coreException, null, OPTION_GLOBAL_ERROR_CONSOLE, coreException.getStatus(), true);
  }

  public static void logFatal(Plugin callingPlugin, Throwable throwable, String message) {
    logFatal(getPluginID(callingPlugin), throwable, message);
  }

  public static void logFatal(String callingPluginId, Throwable throwable, String message) {
    log(callingPluginId, message, IStatus.ERROR, throwable, null, OPTION_GLOBAL_ERROR_CONSOLE, null, true);
  }

  public static void logInfo(Plugin callingPlugin, String message) {
    logInfo(getPluginID(callingPlugin), message);
  }

  public static void logInfo(String callingPluginId, String message) {
    log(callingPluginId, message, IStatus.INFO, null, null, OPTION_GLOBAL_INFO_CONSOLE, null);
  }

  public static void logException(Plugin callingPlugin, Throwable throwable) {
    logException(getPluginID(callingPlugin), throwable);
  }

  public static void logException(String callingPluginId, Throwable throwable) {
    log(callingPluginId, throwable.getLocalizedMessage(), IStatus.ERROR, throwable, null, OPTION_GLOBAL_ERROR_CONSOLE, null);
  }

  public static void logException(Plugin callingPlugin, CoreException coreException) {
    logException(getPluginID(callingPlugin), coreException);
  }

  public static void logException(String callingPluginId, CoreException coreException) {
    IStatus status = coreException.getStatus();
    log(callingPluginId, status.getMessage(), IStatus.ERROR, coreException, null, OPTION_GLOBAL_ERROR_CONSOLE, coreException.getStatus());
  }

  public static void logException(Plugin callingPlugin, Throwable throwable, String message) {
    logException(getPluginID(callingPlugin), throwable, message);
  }

  public static void logException(String callingPluginId, Throwable throwable, String message) {
    log(callingPluginId, message, IStatus.ERROR, throwable, null, OPTION_GLOBAL_ERROR_CONSOLE, null);
  }

  public static void logWarning(Plugin callingPlugin, String message) {
    logWarning(getPluginID(callingPlugin), message);
  }

  public static void logWarning(String callingPluginId, String message) {
    log(callingPluginId, message, IStatus.WARNING, null, null, OPTION_GLOBAL_WARNING_CONSOLE, null);
  }

  /**
   * Returns a time stamp.
   * 
   * @return Time stamp for this moment.
   */
  private static synchronized String now() {
    if (_formatter == null) {
      // One formatter is shared, so now() is synchronized because SimpleDateFormat keeps state
      // while formatting.
      _formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SS");
    }
    return _formatter.format(new Date());
  }

  /**
   * Safe: wrapped.
   * 
   * @param listener
   */
  public static void removeLogListener(ILogListener listener) {
    Platform.removeLogListener(listener);
  }

  // //////////////////////////////
  // Logging helper methods
  // //////////////////////////////

  /**
   * Streams the status of the supplied message to stdout or stderr depending on message error severity.
   * 
   * @param status The status to write.
   */
  private static void streamStatus(IStatus status) {
    // Each line has the form "<time> (4) pluginId: message", where the number is the integer
    // severity (4 for ERROR).
    StringBuffer buffer = new StringBuffer();
    buffer.append("<");
    buffer.append(now());
    buffer.append("> ");
    buffer.append("(");
    buffer.append(status.getSeverity());
    buffer.append(") ");
    buffer.append(status.getPlugin());
    buffer.append(": ");
    buffer.append(status.getMessage());

    // Errors go to stderr, everything else to stdout.
    if (status.getSeverity() == IStatus.ERROR) {
      System.err.println(buffer.toString());
    }
    else {
      System.out.println(buffer.toString());
    }

    // Handle throwable if there is one.
    if (status.getException() != null) {
      // The stack trace goes to stderr whatever the severity.
      status.getException().printStackTrace();
    }

    // Do the same for children.
    IStatus[] children = status.getChildren();
    if (children != null) {
      for (IStatus nextChild : children) {
        // Children are printed one after another in the same format, each with its own stack
        // trace.
        streamStatus(nextChild);
      }
    }
  }

  public static void traceException(Plugin callingPlugin, Throwable throwable) {
    traceException(getPluginID(callingPlugin), throwable);
  }

  public static void traceException(String callingPluginId, Throwable throwable) {
    // Always logged at INFO, whatever the debug options are. Only the global debug console option
    // sends it to the console.
    log(callingPluginId, throwable.getLocalizedMessage(), IStatus.INFO, throwable, null, OPTION_GLOBAL_DEBUG_CONSOLE, null);
  }

  /**
   * MultiStatus reported out at a given severity.
   */
  private static class MultiSeverityStatus extends MultiStatus implements IWlwStatus {

    /**
     * Returned in place of the severity MultiStatus works out from its children.
     */
    private int _severity;
    private boolean _fatal;

    /**
     * @param pluginID
     * @param severity
     * @param code
     * @param newChildren
     * @param message
     * @param exception
     * @param fatal
     */
    public MultiSeverityStatus(String pluginID, int severity, int code, IStatus[] newChildren, String message, Throwable exception, boolean fatal) {
      // Adding children may raise the severity stored by MultiStatus, but getSeverity ignores it.
      super(pluginID, code, newChildren, message, exception);
      _severity = severity;
      _fatal = fatal;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.IStatus#getSeverity()
     */
    public int getSeverity() {
      return _severity;
    }
    
    public boolean isFatal() {
    	return _fatal;
    }
  }

  /**
   * Status with a message, an optional throwable, no children and a fatal flag.
   */
  public static class WlwStatus extends Status implements IWlwStatus {
	  boolean _fatal;
	  
	/**
     * @param severity
     * @param pluginId
     * @param code
     * @param message
     * @param exception
     * @param fatal
     */
    public WlwStatus(int severity, String pluginId, int code, String message, Throwable exception, boolean fatal) {
      super(severity, pluginId, code, message, exception);
      _fatal = fatal;
    }
    
    public boolean isFatal() {
    	return _fatal;
    }
  }
}
