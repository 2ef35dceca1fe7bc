/*
 * Extends the Eclipse status interface with a flag that marks a status as fatal.
 */
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;

public interface IWlwStatus extends IStatus{

  public boolean isFatal();
}
