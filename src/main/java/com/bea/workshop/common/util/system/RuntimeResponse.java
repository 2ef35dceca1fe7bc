package com.bea.workshop.common.util.system;

import java.io.Serializable;
import java.util.List;

//======================================================================
/**
 * Interface for runtime response, which combines stdout, stderr, process
 * exit value, and runtime exceptions.
 */
public interface RuntimeResponse
    extends Serializable
{
    public String getName();
    
    /**
     * In RuntimeResponseImpl, this means the process wait and both stream captures have all
     * finished.
     */
    public boolean isDone();

    /**
     * Whether the process or the services tracking it have
     * failed.
     */
    public boolean isFailed();
    
    /**
     * In RuntimeResponseImpl, this is -1 until the process has exited and been waited for.
     */
    public int getExitVal();

    /**
     * Interrupt the process.  To check to see if it is stopped,
     * call <code>isDone</code> or better, <code>join</code>.
     */
    public void terminate();

    public boolean isTerminated();

    /**
     * Join and wait until process completes.
     */
    public void join()
        throws InterruptedException;

    /**
     * Join and wait until process completes.
     */
    public void join( long millis )
        throws InterruptedException;
    
    public boolean isRedirectErrorStream();
        
    /**
     * This holds the output captured so far. It is complete only after join() has returned and
     * isDone() is true.
     */
    public String getStdout();

    /**
     * Return empty string if stderr is being redirected to
     * stdout.
     */
    public String getStderr();
    
    /*
     * Captured process errors.
     */
    public int getExceptionCount();
    
    /**
     * Return NULL, if the number of exceptions is zero.
     */
    public List<Throwable> getExceptions();
}
