package com.bea.workshop.common.util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Null-tolerant wrappers, so an operation can accept a null IProgressMonitor and pass it along
 * without checking at every call.
 */
public final class ProgressMonitorUtil {

  /**
   * Static helpers only; never instantiated.
   */
  private ProgressMonitorUtil() {}

  /**
   * Convenience method to avoid NPE's when using a progress monitor. If the monitor is null,
   * nothing will happen. Otherwise the arguments will be applied to the monitor.
   * 
   * @param monitor Possibly null monitor that may be <tt>null</tt>.
   * @param taskName The name of the task to begin.
   * @param totalWork The amount of work to be done.
   */
  public static void beginTask(IProgressMonitor monitor, String taskName, int totalWork) {
    if (monitor != null) {
      monitor.beginTask(taskName, totalWork);
    }
  }

  /**
   * Same as {@link #beginTask(IProgressMonitor, String, int)} with an empty task name.
   */
  public static void beginTask(IProgressMonitor monitor, int totalWork) {
    // The task begins with no visible label.
    beginTask(monitor, "", totalWork);
  }

  /**
   * Convenience method to avoid NPE's when using a progress monitor. If the monitor is null,
   * nothing will happen. Otherwise the arguments will be applied to the monitor.
   * 
   * @param monitor Possibly null monitor that may be <tt>null</tt>.
   * @param work The number of units of work completed.
   */
  public static void worked(IProgressMonitor monitor, int work) {
    if (monitor != null) {
      monitor.worked(work);
    }
  }

  /**
   * Convenience method to avoid NPE's when using a progress monitor. If the monitor is null,
   * nothing will happen. Otherwise the monitor is marked as done.
   * 
   * @param monitor Possibly null monitor that may be <tt>null</tt>.
   */
  public static void done(IProgressMonitor monitor) {
    if (monitor != null) {
      monitor.done();
    }
  }

  /**
   * If <tt>parent</tt> is not <tt>null</tt>, this method creates a sub-progress monitor for the
   * parent argument.
   * 
   * @param parent May be <tt>null</tt>.
   * @param ticks The number of <i>total</i> ticks that the parent increases when the sub-work is
   *          considered to be complete.
   * @return Possibly null sub-monitor of the parent.
   */
  public static IProgressMonitor submon(IProgressMonitor parent, int ticks) {
    // A null parent yields null, which can be passed straight back into these helpers. When the
    // sub-monitor is done, it has consumed ticks units of the parent's work.
    return parent == null ? null : new SubProgressMonitor(parent, ticks);
  }

  /**
   * Looks at the cancelled status of the given monitor. If the monitor was cancelled,
   * <tt>InterruptedException</tt> is thrown with the expectation that a method <i>down the
   * stack</i> must handle the throwing of the exception properly.
   * 
   * @param monitor The monitor to check for cancellation. May be <tt>null</tt>, in which case
   *          nothing happens.
   * @throws InterruptedException Thrown if the monitor was cancelled.
   */
  public static void checkIfCanceled(IProgressMonitor monitor) throws InterruptedException {
    // A null monitor can never signal cancellation.
    if (monitor == null) {
      return;
    }

    // Cancellation becomes InterruptedException, the same way IOperation.execute reports user
    // cancellation.
    if (monitor.isCanceled()) {
      throw new InterruptedException();
    }
  }
}
