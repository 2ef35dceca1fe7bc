/*
 * Tests ProgressMonitorUtil: every helper accepts a null monitor, a cancelled monitor turns into
 * InterruptedException, and work done on a sub-monitor is scaled into the parent's units.
 */
package com.bea.workshop.common.util;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class ProgressMonitorUtilTest {

  /** Records the work its parent sees. */
  static class Recorder extends NullProgressMonitor {
    /**
     * worked and internalWorked both add to this one sum, so fractional work passed from a
     * sub-monitor is counted too.
     */
    double worked;
    String task;

    public void beginTask(String name, int totalWork) {
      task = name;
    }

    public void internalWorked(double work) {
      worked += work;
    }

    public void worked(int work) {
      internalWorked(work);
    }
  }

  @Test
  public void nullMonitorsAreIgnored() throws Exception {
    ProgressMonitorUtil.beginTask(null, "t", 1);
    ProgressMonitorUtil.worked(null, 1);
    ProgressMonitorUtil.done(null);
    ProgressMonitorUtil.checkIfCanceled(null);
    assertNull(ProgressMonitorUtil.submon(null, 5));
  }

  @Test(expected = InterruptedException.class)
  public void cancelledMonitorInterrupts() throws Exception {
    IProgressMonitor monitor = new NullProgressMonitor();
    // The first check passes because the monitor is not yet cancelled; only the second throws.
    ProgressMonitorUtil.checkIfCanceled(monitor);
    monitor.setCanceled(true);
    ProgressMonitorUtil.checkIfCanceled(monitor);
  }

  @Test
  public void subMonitorWorkReachesTheParent() {
    Recorder parent = new Recorder();
    ProgressMonitorUtil.beginTask(parent, 100);
    // beginTask without a name gives the parent an empty task name.
    assertEquals("", parent.task);
    IProgressMonitor sub = ProgressMonitorUtil.submon(parent, 40);
    ProgressMonitorUtil.beginTask(sub, "sub", 4);
    ProgressMonitorUtil.worked(sub, 1);
    // The sub-monitor owns 40 of the parent's 100 units split into 4 steps, so one step adds 40 /
    // 4 = 10.
    assertEquals(10, parent.worked, 0.001);
    ProgressMonitorUtil.done(sub);
    // done on the sub-monitor adds its 3 remaining steps, bringing the parent to the full 40.
    assertEquals(40, parent.worked, 0.001);
  }
}
