/*
 * Checks that LoggingService entries reach the platform log with the expected severity, plug-in
 * id, message, exception and fatal flag, and that debug entries are logged only when the relevant
 * debug options allow it. A listener is registered before each test and removed after it; it
 * collects only entries from test and filtered plug-ins or with a message starting "test ", so log
 * traffic from other bundles does not disturb the counts. Each logging call is followed by only(),
 * which requires exactly one new entry and removes it, so a missing or extra entry fails the very
 * next check.
 */
package com.bea.workshop.common.util.logging;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Runs with the debug options of src/test/resources/debug.options. */
@RunWith(OsgiRunner.class)
public class LoggingServiceTest {

  /**
   * Holds the entries heard since the last only() call, and is expected to be empty between
   * checks.
   */
  private final List<IStatus> logged = new ArrayList<IStatus>();

  /**
   * The filtered. prefix is accepted here so that, when nothing arrives from filtered.plugin, the
   * entry must have been suppressed by LoggingService rather than by this listener.
   */
  private final ILogListener listener = (status, plugin) -> {
    if (status.getPlugin().startsWith("test.") || status.getPlugin().startsWith("filtered.")
        || status.getMessage().startsWith("test ")) {
      logged.add(status);
    }
  };

  @Before
  public void listen() {
    LoggingService.addLogListener(listener);
  }

  @After
  public void stopListening() {
    LoggingService.removeLogListener(listener);
  }

  /**
   * Fails unless exactly one entry was heard, then removes and returns it, leaving the list empty;
   * the cast fails if the entry is not an IWlwStatus.
   */
  private IWlwStatus only() {
    assertEquals(1, logged.size());
    IWlwStatus status = (IWlwStatus) logged.remove(0);
    return status;
  }

  @Test
  public void entriesReachThePlatformLog() {
    Exception boom = new IllegalStateException("boom");
    LoggingService.logInfo("test.a", "info");
    IWlwStatus s = only();
    assertEquals(IStatus.INFO, s.getSeverity());
    assertEquals("test.a", s.getPlugin());
    assertEquals("info", s.getMessage());
    assertFalse(s.isFatal());
    LoggingService.logWarning("test.a", "careful");
    assertEquals(IStatus.WARNING, only().getSeverity());
    LoggingService.logError("test.a", "bad");
    assertEquals(IStatus.ERROR, only().getSeverity());
    // Without an explicit message, the exception's own message is used, and the exception itself
    // is kept on the entry.
    LoggingService.logException("test.a", boom);
    s = only();
    assertEquals("boom", s.getMessage());
    assertSame(boom, s.getException());
    LoggingService.logException("test.a", boom, "while testing");
    assertEquals("while testing", only().getMessage());
    // A traced exception is logged at INFO severity rather than ERROR.
    LoggingService.traceException("test.a", boom);
    assertEquals(IStatus.INFO, only().getSeverity());
    // The plug-in overload logs under the plug-in's id; the message starts with "test " only so
    // that the listener keeps it.
    LoggingService.logInfo(CommonUtilPlugin.getPlugin(), "test from the plug-in");
    assertEquals(CommonUtilPlugin.PLUGIN_ID, only().getPlugin());

    // Once the listener is removed, nothing reaches the list, not even an entry its filter would
    // accept.
    LoggingService.removeLogListener(listener);
    LoggingService.logInfo("test.a", "not heard");
    assertTrue(logged.isEmpty());
  }

  @Test
  public void fatalEntriesAreMarkedAndCarryTheirCause() {
    CoreException core = new CoreException(new Status(IStatus.WARNING, "test.child", "inner"));
    // A CoreException is logged as ERROR with its status's message, and its status becomes the
    // first child even though that status is only a WARNING. logException never sets the fatal
    // flag, while logFatal always does.
    LoggingService.logException("test.b", core);
    IWlwStatus s = only();
    assertEquals(IStatus.ERROR, s.getSeverity());
    assertEquals("inner", s.getMessage());
    assertSame(core.getStatus(), s.getChildren()[0]);
    assertFalse(s.isFatal());
    LoggingService.logFatal("test.b", core);
    assertTrue(only().isFatal());
    LoggingService.logFatal("test.b", new RuntimeException("gone"));
    s = only();
    assertTrue(s.isFatal());
    assertEquals("gone", s.getMessage());
    LoggingService.logFatal("test.b", new RuntimeException("x"), "lost");
    assertEquals("lost", only().getMessage());

    // The message-only logFatal also writes to System.err, so the stream is replaced by a buffer
    // and restored in finally even if logging throws.
    PrintStream err = System.err;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    System.setErr(new PrintStream(console, true));
    try {
      LoggingService.logFatal("test.b", "disk full");
    } finally {
      System.setErr(err);
    }
    s = only();
    assertTrue(s.isFatal());
    assertEquals(IStatus.ERROR, s.getSeverity());
    assertEquals("disk full", s.getMessage());
    // The entry carries a generated exception whose message starts with "Fatal error: ", and the
    // console line shows severity 4, the value of IStatus.ERROR.
    assertEquals("Fatal error: disk full", s.getException().getMessage());
    assertTrue(console.toString(), console.toString().contains("(4) test.b: disk full"));
  }

  @Test
  public void debugFollowsTheDebugOptions() {
    PrintStream out = System.out;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    System.setOut(new PrintStream(console, true));
    try {
      // test.own has its /debug option enabled, so the entry is logged and also echoed to
      // System.out with severity 1, the value of IStatus.INFO.
      LoggingService.logDebug("test.own", "/debug", "own", true);
      assertEquals("own", only().getMessage());
      assertTrue(console.toString().contains("(1) test.own: own"));
      // test.other does not have that option enabled, so the option-checked call logs nothing.
      LoggingService.logDebug("test.other", "/debug", "explicit", true);
      assertTrue(logged.isEmpty());
      // Without an option name, the entry is logged but, unlike the option form, it is not echoed
      // to the console.
      LoggingService.logDebug("test.other", "global");  // the global debug option is on
      assertEquals("global", only().getMessage());
      assertFalse(console.toString().contains("test.other: global"));
      // Entries from filtered.plugin are dropped by the logging service itself, even though the
      // listener would accept them.
      LoggingService.logDebug("filtered.plugin", "filtered");
      assertTrue(logged.isEmpty());
    } finally {
      System.setOut(out);
    }
    // The option is looked up under the plug-in's id, and an option that is absent counts as off.
    assertTrue(LoggingService.isOptionEnabled(CommonUtilPlugin.getPlugin(), "/workshop/debug"));
    assertFalse(LoggingService.isOptionEnabled(CommonUtilPlugin.getPlugin(), "/workshop/missing"));
    // Only the value true enables an option; test.yes holds some other value for /debug, so
    // nothing is logged.
    LoggingService.logDebug("test.yes", "/debug", "yes is not true", true);
    assertTrue(logged.isEmpty());
  }
}
