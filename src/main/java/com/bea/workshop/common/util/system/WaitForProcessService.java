package com.bea.workshop.common.util.system;

//======================================================================
/**
 * Helper class for waiting for a process to exit.  This can be 
 * interrupted, thereby allowing the user to trigger a timeout.
 */
public class WaitForProcessService
    extends AbstractServiceRunnable
{
    // --------------------------------------------------------------------
    // Fields.
    // --------------------------------------------------------------------
        
    private final Process process;
    /**
     * exitVal stays -1 until waitFor() returns.
     */
    private int exitVal = -1;
    private boolean terminated = false;
        
    public WaitForProcessService( Process process )
    {
        this.process = process;
    }
        
    public int getExitVal()
    {
        return exitVal;
    }
    
    /**
     * Interrupt the process.  To check to see if it is stopped,
     * call <code>isDone</code> or better, <code>join</code>.
     */
    public void terminate()
    {
        // Setting the flag more than once has no further effect.
        synchronized( this )
        {
            if( !terminated )
            {
                terminated = true;
            }
        }
        
        // The interrupt wakes waitFor(). The loop then sees the flag and destroys the process.
        interrupt();
    }
    
    public boolean isTerminated()
    {
        return terminated;
    }
    
    protected void runLocal()
    {
        boolean finished = false;	
        while( !finished )
        {
            // check to see if caller has indicated
            // process should be interrupted
            if( terminated )
            {
                // After destroy(), waitFor() is called again to collect the exit value. Every
                // later interrupt destroys again.
                process.destroy();
            }
            
            try
            {
                // An interrupt without the terminated flag just loops back to waiting.
                exitVal = process.waitFor();
                finished = true;
            }
            catch( InterruptedException e )
            {
                // do nothing
            }
        }
    }
}
