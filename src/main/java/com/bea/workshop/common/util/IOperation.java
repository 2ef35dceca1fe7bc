package com.bea.workshop.common.util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An operation objects represent an interruptible activity that makes changes to resources. They
 * represent a unit of work that generally has big implications in a user's workspace / actual
 * resources. Good examples are import command, replace command, clear command etc. Operations are
 * meant to be lengthy operations and can be consumed by scheduling agents / schedulers.
 */
public interface IOperation {

  /**
   * This method executes an operation. While execution calls for this operation may either succeed
   * or fail. If this operation partially succeeds, it is up to the implementation to avoid
   * <i>rollback</i> / <i>undo</i> such operations -- unless an undoable operation is desired.
   * 
   * @param monitor A progress monitor that can be consumed for long running operations, other than
   *          that the monitor is ignored.
   * @exception CoreException If the operation was completed without success or cancellation.
   * @throws InterruptedException The operation was cancelled by the user.
   */
  void execute(IProgressMonitor monitor) throws CoreException, InterruptedException;
}
