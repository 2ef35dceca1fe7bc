/*
 * Checks that both kinds of timer from TimerFactory measure a sleep in milliseconds, and that
 * calls made outside the start, stop, reset order throw IllegalStateException.
 */
package com.bea.workshop.common.util.performance;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class TimerTest {

  @Test
  public void bothKindsMeasureMilliseconds() throws Exception {
    for (Timer timer : new Timer[] {TimerFactory.getInstance(), TimerFactory.getSystemTimerInstance()}) {
      timer.start();
      Thread.sleep(30);
      double duration = timer.stop();
      // The 30 ms sleep allows 5 ms of slack below for clock granularity and a wide upper bound
      // for slow machines.
      assertTrue(timer + " " + duration, duration >= 25 && duration < 5000);
      assertEquals(duration, timer.getDuration(), 0);
    }
    assertTrue(TimerFactory.getInstance(TimerFactory.JAVA_NANO_TIMER) instanceof JavaNanoTimer);
    // An unknown kind number falls back to the system timer.
    assertTrue(TimerFactory.getInstance(42) instanceof JavaSystemTimer);
  }

  @Test
  public void wrongOrderThrowsAndResetAllowsANewStart() {
    Timer timer = TimerFactory.getNanoTimerInstance();
    assertIllegalState(timer::stop);
    timer.start();
    // The duration is available only after stop, and a started timer cannot be started again until
    // it is reset.
    assertIllegalState(timer::getDuration);
    assertIllegalState(timer::start);
    timer.stop();
    timer.reset();
    timer.start();
    assertTrue(timer.stop() >= 0);
  }

  /**
   * Fails when the call returns normally; the AssertionError from fail() is not an
   * IllegalStateException, so the catch does not swallow it.
   */
  private static void assertIllegalState(Runnable call) {
    try {
      call.run();
      fail();
    } catch (IllegalStateException expected) {
    }
  }
}
