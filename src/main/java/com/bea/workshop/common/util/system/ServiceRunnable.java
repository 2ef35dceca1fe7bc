package com.bea.workshop.common.util.system;

//======================================================================
/**
 * Interface for threaded service, which is used to strictly communicate
 * the availability of a service.  It is up to the service to either
 * implement synchronized methods or use strictly volatile methods
 * to maintain any state variables.
 */
public interface ServiceRunnable
    extends Runnable
{
    // --------------------------------------------------------------------
    // Public methods.
    // --------------------------------------------------------------------
    
    public boolean isStarted();
    public boolean isDone();
    /**
     * In AbstractServiceRunnable, this is true only once done, with no exceptions and setOutcome()
     * called.
     */
    public boolean getOutcome();
    public boolean isFailed();
    public int getExceptionCount();
    
    /**
     * Valid indices run from 0 to getExceptionCount() - 1.
     */
    public Throwable getException( int index );
    
}
