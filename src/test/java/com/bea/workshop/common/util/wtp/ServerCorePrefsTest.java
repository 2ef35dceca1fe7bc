/*
 * Checks that ServerCorePrefs builds its runtime list from the runtimes XML kept under the
 * org.eclipse.wst.server.core instance preferences. An absent key must give an empty list. Runtime
 * elements must be read in document order, and any other element must be skipped. Every read goes
 * through newInstance, so the value written just before is the one parsed.
 */
package com.bea.workshop.common.util.wtp;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class ServerCorePrefsTest {

  @Test
  public void runtimesAreReadFromTheServerCorePreference() throws Exception {
    // no runtime ever defined: no runtimes key
    InstanceScope.INSTANCE.getNode("org.eclipse.wst.server.core").remove("runtimes");
    assertTrue(newInstance().getRuntimes().isEmpty());

    InstanceScope.INSTANCE.getNode("org.eclipse.wst.server.core").put("runtimes", "<runtimes>"
        + "<runtime id=\"r1\" name=\"One\" runtime-type-id=\"t.one\" timestamp=\"1\"/><other/>"
        + "<runtime id=\"r2\" name=\"Two\" runtime-type-id=\"t.two\" timestamp=\"2\"/></runtimes>");
    // The result is copied into a list so that runtimes can be taken by position. The asserts
    // expect r1 before r2 and expect the <other/> element not to be counted, so two entries remain
    // out of three children.
    List<ServerCorePrefs.Runtime> runtimes = new ArrayList<ServerCorePrefs.Runtime>(newInstance().getRuntimes());
    assertEquals(2, runtimes.size());
    ServerCorePrefs.Runtime two = runtimes.get(1);
    assertEquals("r2", two.getId());
    assertEquals("Two", two.getName());
    assertEquals("t.two", two.getRuntimeTypeId());
    assertEquals("2", two.getTimestamp());
    assertEquals("r1", runtimes.get(0).getId());
  }

  /** The instance reads the preference once, when it is made: drop the one made before. */
  private static ServerCorePrefs newInstance() throws Exception {
    Field instance = ServerCorePrefs.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    return ServerCorePrefs.getInstance();
  }
}
