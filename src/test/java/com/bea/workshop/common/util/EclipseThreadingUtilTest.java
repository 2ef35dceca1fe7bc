/*
 * Tests the EclipseThreadingUtil waits by timing them with the wall clock: a quiet wait lasts at
 * least the given seconds, a resource change during the wait restarts the count, a job wait
 * returns only after a scheduled job has finished, and a negative timeout is refused.
 */
package com.bea.workshop.common.util;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class EclipseThreadingUtilTest {

  @Test
  public void returnsAfterTheQuietSeconds() {
    long start = System.currentTimeMillis();
    EclipseThreadingUtil.waitForActivityToCease(1);
    long took = System.currentTimeMillis() - start;
    // The elapsed milliseconds serve as the failure message.
    assertTrue(String.valueOf(took), took >= 1000);
  }

  @Test
  public void aResourceChangeRestartsTheCount() throws Exception {
    final IFile file = Projects.file(Projects.project("quiet"), "f.txt", "x");
    Thread changer = new Thread(() -> {
      try {
        // The touch lands 1.5 seconds into a 2-second quiet period, so the wait ends at about 1.5
        // + 2 = 3.5 seconds; the bound of 2.9 leaves slack.
        Thread.sleep(1500);
        file.touch(null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    long start = System.currentTimeMillis();
    changer.start();
    EclipseThreadingUtil.waitForResourceChangesToCease(2);
    assertTrue(System.currentTimeMillis() - start >= 2900);  // 2000 without the change
  }

  @Test
  public void waitsForRunningJobs() {
    // A one-element array lets the anonymous job set a flag that the test method reads afterwards.
    final boolean[] done = {false};
    new Job("sleeper") {
      protected IStatus run(IProgressMonitor monitor) {
        try {
          Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
        // The flag is set even when the sleep is interrupted.
        done[0] = true;
        return Status.OK_STATUS;
      }
    }.schedule();
    EclipseThreadingUtil.waitForJobsActivityToCease();
    assertTrue(done[0]);
  }

  @Test(expected = IllegalArgumentException.class)
  public void negativeTimeoutIsRefused() {
    EclipseThreadingUtil.waitForResourceChangesToCease(-1);
  }
}
