package com.bea.workshop.common.util.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//======================================================================
/**
 * Utility class to facilitate and communicate the availability of
 * a service.  It also keeps track of any exceptions thrown, and
 * bubbles them up for later reporting.  Importantly, exceptions
 * must be added in the concrete class running the service.
 *
 * <P>This utility class provides a uniform means of tracking and
 * handling errors.</P>
 *
 * <P>To track errors effectively, exceptions must be added by 
 * subclasses executing the service runnable.  The <code>run()</code>
 * method does, however, check explicitly for any exceptions that
 * were previously not caught.</P>
 */
public abstract class AbstractServiceRunnable
    implements ServiceRunnable
{
    // --------------------------------------------------------------------
    // Class members.
    // --------------------------------------------------------------------
    
    private final String name;
    /**
     * The list is created on the first addException(). While it is null, there are no exceptions.
     */
    private List<Throwable> exceptions;
    private volatile boolean done;
    private boolean outcome;
    private volatile boolean started;
    private final Object mutex; 
    private Thread thread = null;

    // --------------------------------------------------------------------
    // Public methods.
    // --------------------------------------------------------------------
    
    /**
     * Constructor.
     */
    protected AbstractServiceRunnable()
    {
        this( null );
    }
        
    protected AbstractServiceRunnable( String name )
    {
        this.name = name;
        
        mutex = new Object();
    }
    
    public void run()
    {
        // Locking makes the started check and its update one step, so two threads calling run()
        // cannot both get past it.
        synchronized( this )
        {
            if( started )
            {
                throw new IllegalStateException( "run() method may only be called once" );
            }
            
            // The thread is recorded for join() and interrupt(). Until run() begins it is null,
            // and join() throws.
            thread = Thread.currentThread();
            started = true;
        }
        
        try
        {
            runLocal();
        }
        catch( Exception e )
        {
            // Exceptions escaping runLocal() are recorded, not propagated. Errors still propagate,
            // and done is still set by the finally block.
            addException( e );
        }
        finally
        {
            // done is set even when runLocal() throws.
            done = true;
        }
        
        doNotify();
    }
  
    abstract protected void runLocal();

    protected void doNotify()
    {
        synchronized( mutex )
        {
            mutex.notifyAll();
        }
    }
    
    public void join()
        throws InterruptedException
    {
        join( 0 );
    }
    
    /**
     * A value of 0 waits without limit, as Thread.join does.
     */
    public void join( long millis )
        throws InterruptedException
    {
        if( thread == null )
        {
            throw new IllegalStateException( "no thread assigned to runnable" );
        }
            
        thread.join( millis );
    }
    
    /**
     * Interrupts are swallowed here. This returns only once run() has begun, polling every
     * loopInterval milliseconds.
     */
    public void waitTillStarted( long loopInterval )
    {
        while( !isStarted() )
        {
            try
            {
                waitForStart( loopInterval );
            }
            catch( InterruptedException e )
            {
                // do nothing
            }
        }
    }

    /**
     * Unlike waitTillStarted(), an interrupt ends the wait here by propagating.
     */
    public void waitForStart( long loopInterval )
        throws InterruptedException
    {
        while( !isStarted() )
        {
            java.lang.Thread.sleep( loopInterval );
        }
    }
    
    /**
     * This does nothing before run() has recorded a thread.
     */
    protected void interrupt()
    {
        if( thread == null )
        {
            return;
        }
        
        thread.interrupt();
    }
    
    public String getName()
    {
        return name;
    }
    
    public boolean isStarted()
    {
        return started;
    }
    
    public boolean isDone()
    {
        return done;
    }
    
    /**
     * The result is true only when the service is done, no exception is recorded, and the subclass
     * has called setOutcome().
     */
    public boolean getOutcome()
    {
        if( !isDone() )
        {
            return false;
        }
        
        if( isFailed() )
        {
            return false;
        }
        
        return outcome;
    }
    
    protected void setOutcome()
    {
        setOutcome( true );
    }
    
    protected void setOutcome( boolean outcome )
    {
        this.outcome = outcome;
    }
    
    public boolean isFailed()
    {
        if( getExceptionCount() == 0 )
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    public int getExceptionCount()
    {
        if( exceptions == null )
        {
            return 0;
        }
        else
        {
            return exceptions.size();
        }
    }
    
    public Throwable getException( int index )
    {
        if( exceptions == null )
        {
            return null;
        }
        else
        {
            return exceptions.get( index );
        }
    }
    
    /**
     * Only the lazy creation of the list is locked. The synchronized list then handles the
     * concurrent add() calls itself.
     */
    public void addException( Throwable t )
    {
        // only use this to ensure list is instantiated
        // use synchronized list for actual additions
        synchronized( this )
        {
            if( exceptions == null )
            {
                exceptions = Collections.synchronizedList( new ArrayList<Throwable>() );
            }
        }
        
        // add to list outside this synchronized block
        exceptions.add( t );
    }
}
