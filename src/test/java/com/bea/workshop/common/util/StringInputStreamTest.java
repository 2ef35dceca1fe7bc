/*
 * Tests that StringInputStream returns a string's content one byte at a time and -1 at its end.
 */
package com.bea.workshop.common.util;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class StringInputStreamTest {

  @Test
  public void readsTheStringBackThenEnds() throws Exception {
    StringInputStream in = new StringInputStream("ab");
    // read returns an int, and the char literal widens to it for the comparison.
    assertEquals('a', in.read());
    assertEquals('b', in.read());
    assertEquals(-1, in.read());
    // characters above 255 come out as their UTF-8 bytes
    assertArrayEquals("é€".getBytes(java.nio.charset.StandardCharsets.UTF_8), new StringInputStream("é€").readAllBytes());
  }
}
