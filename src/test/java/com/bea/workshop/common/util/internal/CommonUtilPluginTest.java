/*
 * Checks that the OSGi host has started the plug-in: the singleton is set and its bundle is active
 * under PLUGIN_ID. It also checks that createCoreException builds an error status carrying the
 * plug-in id, the message and the cause.
 */
package com.bea.workshop.common.util.internal;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

@RunWith(OsgiRunner.class)
public class CommonUtilPluginTest {

  @Test
  public void hostActivatesThePlugin() {
    CommonUtilPlugin plugin = CommonUtilPlugin.getPlugin();
    assertNotNull(plugin);
    assertEquals(CommonUtilPlugin.PLUGIN_ID, plugin.getBundle().getSymbolicName());
    assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());
  }

  @Test
  public void statusesCarryErrorThePluginIdAndTheMessage() {
    Exception cause = new IllegalStateException("cause");
    CoreException e = CommonUtilPlugin.createCoreException("m", cause);
    assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
    assertEquals(CommonUtilPlugin.PLUGIN_ID, e.getStatus().getPlugin());
    assertEquals("m", e.getStatus().getMessage());
    assertSame(cause, e.getStatus().getException());
    // With only a throwable, the status message is taken from the exception's own message.
    assertEquals("cause", CommonUtilPlugin.createErrorStatus(cause).getMessage());
  }
}
