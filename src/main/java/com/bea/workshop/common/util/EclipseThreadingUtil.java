package com.bea.workshop.common.util;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;

public final class EclipseThreadingUtil {

  private EclipseThreadingUtil() {}

  /**
   * A best effort attempt to wait for the activity related to Eclipse to die down.
   * 
   * @param timeout The timeout (in seconds) to allow for each pause of activity before this method
   *          returns (best effort). Must be greater than or equal to zero.
   */
  public static void waitForActivityToCease(int timeout) {
    // The timeout applies only to resource changes. The job wait that follows has no upper bound.
    waitForResourceChangesToCease(timeout);
    waitForJobsActivityToCease();
  }

  /**
   * Best effort attempt to listen for POST_CHANGE resource changes with a timeout and sleep
   * interval of one second.
   * 
   * @param timeout See {@link #waitForActivityToCease(int)} for details.
   */
  public static final void waitForResourceChangesToCease(final int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException();
    }

    // Seconds of quiet still needed. The listener thread and this thread both touch it, so every
    // access locks on it.
    final SingleValueReference<Integer> counter = new SingleValueReference<Integer>();
    counter.set(timeout);

    IResourceChangeListener listener = new IResourceChangeListener() {

      public void resourceChanged(IResourceChangeEvent event) {
        synchronized (counter) {
          // Any POST_CHANGE event restarts the countdown, so returning takes timeout consecutive
          // quiet seconds. With timeout 3 and one change at second 2, at least 5 seconds pass.
          counter.set(timeout);
        }
      }
    };

    IWorkspace ws = ResourcesPlugin.getWorkspace();
    ws.addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);

    try {
      while (true) {
        synchronized (counter) {
          // A timeout of 0 returns without sleeping.
          if (counter.get() == 0) {
            return;
          }
        }

        try {
          Thread.sleep(1000);
          synchronized (counter) {
            // Reached only after a full sleep; an interrupted sleep is not counted.
            counter.set(counter.get() - 1);
          }
        } catch (InterruptedException e) {
          // Do nothing
        }
      }
    } finally {
      // This guy might have been shut down, so always check it.
      ws = ResourcesPlugin.getWorkspace();
      // The workspace may have shut down while this method was waiting.
      if (ws != null) {
        ws.removeResourceChangeListener(listener);
      }
    }
  }

  /**
   * This method acts as a convenient "join" to the Eclipse job domain. It should only be used in
   * non-UI situations. Otherwise, use the built-in job update mechanisms in Eclipse.
   */
  public static final void waitForJobsActivityToCease() {
    // Polls once a second until the job manager reports idle, with no timeout. An interrupt ends
    // the wait and is kept on the thread for the caller.
    while (!Job.getJobManager().isIdle()) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
}
