/*
 * Runs StreamCaptureService on the calling thread to check two things: that a stream's text
 * reaches its listener intact, and that a failing listener ends the capture as failed while the
 * stream is still read to its end.
 */
package com.bea.workshop.common.util.stream;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class StreamCaptureServiceTest {

  /**
   * A long middle line and a last line without a newline check that nothing is split or dropped on
   * the way to the listener.
   */
  private static final String TEXT = "line one\n" + "x".repeat(2000) + "\nend";

  @Test
  public void theWholeTextReachesTheListener() {
    StringBufferListener listener = new StringBufferListener();
    StreamCaptureService service = new StreamCaptureService("in", new ByteArrayInputStream(TEXT.getBytes()), listener);
    service.run();
    assertTrue(service.isDone());
    assertTrue(service.getOutcome());
    assertEquals(TEXT, listener.getOutput());
  }

  @Test
  public void aFailingListenerIsRecordedAndTheStreamDrained() {
    final int[] left = {-1};
    final InputStream in = new ByteArrayInputStream(TEXT.getBytes());
    StreamListener failing = new StringBufferListener() {
      public void write(char[] buf, int offset, int len) throws IOException {
        throw new IOException("listener broke");
      }
    };
    // cleanup is overridden only to record how many bytes were still unread when it runs.
    StreamCaptureService service = new StreamCaptureService("in", in, failing) {
      public void cleanup() throws IOException {
        left[0] = in.available();
        super.cleanup();
      }
    };
    service.run();
    assertTrue(service.isFailed());
    assertFalse(service.getOutcome());
    assertEquals(1, service.getExceptionCount());
    // The listener's IOException is wrapped, so the recorded exception carries it as its cause.
    assertEquals("listener broke", service.getException(0).getCause().getMessage());
    // No bytes are left, so the service kept reading after the first write failed.
    assertEquals(0, left[0]);
  }
}
