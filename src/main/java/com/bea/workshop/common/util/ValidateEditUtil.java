package com.bea.workshop.common.util;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import java.lang.reflect.Method;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Utility class built around the IWorkspace.validateEdit method.
 * 
 * Normally consumers are interested in checking edit status of an IFile.
 */
public final class ValidateEditUtil
{
  /**
   * Calls "IWorkspace.validateEdit" for the given files, passing the active shell
   * (if available) as UI context. This may bring up a dialog which asks the user
   * to check-in an element.
   * 
   * @see org.eclipse.core.resources.IWorkspace#validateEdit(org.eclipse.core.resources.IFile[], java.lang.Object)
   */
  public static IStatus validateEdit(IFile ... files)
  {
    IWorkspace ws = ResourcesPlugin.getWorkspace();
    Object shell = getShell();
    return ws.validateEdit(files, shell);
  }

  /**
   * @return the active shell for IWorkspace.validateEdit, or null if the UI bundle
   * is not available or the shell cannot be obtained.
   */
  private static Object getShell()
  {
    // Without the UI bundle, validateEdit receives a null UI context.
    Bundle bundle = Platform.getBundle("com.bea.workshop.common.ui");
    if (bundle == null)
      return null;
    
    // looked up reflectively so that this plugin does not depend on the UI plugin
    try
    {
      Class clSwtUtils = bundle.loadClass("com.bea.workshop.common.ui.util.SwtUtil");
      Method mGetActiveShell = clSwtUtils.getMethod("getActiveShell");
      // The method is static and takes no arguments, so it is invoked with a null target.
      return mGetActiveShell.invoke(null);
    }
    
    catch (Exception e)
    {
      // Any reflective failure is logged, and validation continues without a shell instead of
      // failing.
      LoggingService.logException(CommonUtilPlugin.getPlugin(), e);
      return null;
    }
  }
  
  /**
   * The class is not instantiable; it offers static methods only.
   */
  private ValidateEditUtil()
  {
    
  }
}
