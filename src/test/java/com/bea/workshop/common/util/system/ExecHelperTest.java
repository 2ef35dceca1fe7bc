/*
 * Runs real shell commands through ExecHelper.async and checks the RuntimeResponse it returns. The
 * checks cover output captured per stream or merged, the exit value, joining with and without a
 * timeout, termination, and the error for a missing program. The commands need sh and sleep on the
 * path.
 */
package com.bea.workshop.common.util.system;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class ExecHelperTest {

  /**
   * Writes one line to each stream and exits with 3, so the exit value and both captures can be
   * told apart.
   */
  private static final String[] BOTH = {"sh", "-c", "echo out; echo err 1>&2; exit 3"};

  @Test
  public void capturesBothStreamsAndTheExitValue() throws Exception {
    // The final false keeps stderr separate, whereas the three-argument form merges it into
    // stdout, as the second run shows.
    RuntimeResponse r = ExecHelper.async(BOTH, null, "both", false);
    r.join();
    assertTrue(r.isDone());
    assertFalse(r.isFailed());
    assertEquals(3, r.getExitVal());
    assertEquals("out\n", r.getStdout());
    assertEquals("err\n", r.getStderr());
    assertNull(r.getExceptions());

    RuntimeResponse merged = ExecHelper.async(BOTH, null, "merged");
    merged.join(10000);
    assertTrue(merged.isRedirectErrorStream());
    assertEquals("out\nerr\n", merged.getStdout());
    assertEquals("", merged.getStderr());
  }

  @Test
  public void joinTimesOutAndTerminateEndsTheProcess() throws Exception {
    RuntimeResponse r = ExecHelper.async(new String[] {"sleep", "30"}, null, "sleeper");
    long start = System.currentTimeMillis();
    // The timed join returns once the timeout passes, even though the process is still running.
    r.join(300);
    assertTrue(System.currentTimeMillis() - start < 5000);
    assertFalse(r.isDone());
    r.terminate();
    r.join(10000);
    assertTrue(r.isTerminated());
    assertTrue(r.isDone());
    assertNotEquals(0, r.getExitVal());
    try {
      // A negative timeout is rejected with IllegalArgumentException.
      r.join(-1);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test(expected = IOException.class)
  public void aMissingProgramThrows() throws Exception {
    // The process cannot be started, so async throws instead of returning a response.
    ExecHelper.async(new String[] {"no-such-program-here"}, null, "missing");
  }
}
