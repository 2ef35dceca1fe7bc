package com.bea.workshop.common.util;

import org.eclipse.core.runtime.IStatus;

/**
 * Invalid state is reported as an ERROR status instead of an exception, so callers check the
 * severity of the returned status.
 */
public interface IValidatable {

  /**
   * Checks the state of a the validatable object for violations of business rules. The
   * implementation is up to subclasses and is not allowed to fail. Instead, if the target object
   * is in an invalid state an <b>ERROR</b> level status that has an appropriate message is
   * returned.
   * 
   * @return The current validation status for target object. If the implementation supports
   *         validation then the returned value cannot be <tt>null</tt>. Otherwise, the
   *         implementation may return the <b>OK</b> status to indicate that the implementation
   *         does not support validation.
   * 
   * @see IStatus
   */
  IStatus validate();
}
