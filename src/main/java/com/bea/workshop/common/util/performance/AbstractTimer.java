package com.bea.workshop.common.util.performance;

//----------------------------------------------------------------------
/**
 * Abstract base class for timer implementations.
 */
public abstract class AbstractTimer 
    implements Timer, Constants
{
    // --------------------------------------------------------------------
    // Fields.
    // --------------------------------------------------------------------
    
    /** Timer state. */
    private int state;

    /** Starting time.  Set to -1 on reset. */
    private double start;
    
    /** Total duration.  Set to -1 on reset. */
    private double duration;
    
    // --------------------------------------------------------------------
    // Public methods.
    // --------------------------------------------------------------------
    
    /**
     * Default constructor.
     */
    public AbstractTimer()
    {
    }
    
    //----------------------------------------------------------------------
    /**
     * Start the stopwatch.
     *
     * <P>The timer must be in its initial state (or reset) before it
     * can be started; otherwise an <code>IllegalStateException</code>
     * is thrown.</P>
     *
     * @see Timer#start()
     */
    public void start()
    {
	// A new timer starts with state 0, which is BEGIN, so it can be started without a reset. A
	// second start() without reset() in between always throws.
	if( state != BEGIN )
        {
            throw new IllegalStateException( "reset timer before starting, timer( " + 
                                             this + " )" );
        }
        
	state = STARTED;
	start = time();
        // The duration stays 0.0 while the timer runs. A real value is stored only by stop().
        duration = 0.0;
    }
    
    //----------------------------------------------------------------------
    /**
     * Stop the stopwatch.
     * @return Duration in milliseconds.
     *
     * @see Timer#stop()
     */
    public double stop()
    {
	// The end time is read before the state check, so the check is not counted in the measured
	// time.
	double endTime = time();
	// Stopping an already stopped timer keeps and returns the duration of the first stop().
	if( state == STOPPED || 
	    state == STARTED )
        {
            if( state == STARTED )
                duration = endTime - start;
            state = STOPPED;
            return duration;
        }
        else 
        {
            throw new IllegalStateException( "timer must be started before stopping, timer( " + 
                                             this + " )" );
        }
    }

    //----------------------------------------------------------------------
    /**
     * Return the most recent timing duration.
     *
     * @see Timer#getDuration()
     */
    public double getDuration() 
    {
        // The duration can only be read after stop(). Reading it while running or after reset()
        // throws.
        if( state != STOPPED )
        {
            throw new IllegalStateException( "stop the timer before getting the duration, timer( " + 
                                             this + " )" );
        }
        return duration;
    }

    //----------------------------------------------------------------------
    /**
     * Reset timer.  
     *
     * @see Timer#reset()
     */
    public void reset()
    {
	// The -1 values mark start and duration as unset in toString() output until the next start().
	state       = BEGIN;
	start       = -1;
	duration    = -1;
    }

    //----------------------------------------------------------------------
    /**
     * Return a display string for the current state of the timer.
     * @return The name of the state (e.g. "BEGIN"). 
     * @see Constants#STATE_NAMES
     */
    protected String getCurrentState()
    {
	// Only BEGIN, STARTED and STOPPED are ever assigned, so the index stays within the three
	// names.
	return STATE_NAMES[state];
    }

    //----------------------------------------------------------------------
    /**
     * Return the time as a double value, in milliseconds.  The resolution
     * of the time depends upon the implementation of the timer.  The java
     * System timer has millisecond resolution, and the java nano timer has
     * nanosecond resolution.
     * @return The time, as a double value, in milliseconds.
     */
    public abstract double time();

    //----------------------------------------------------------------------
    /**
     * Return state of timer.
     * @return Starting time, duration, and state of timer.
     */ 
    public String toString()
    {
        StringBuffer sb = new StringBuffer( 256 );

        sb.append( "[ " );

        sb.append( "state( " + getCurrentState() + " )" );
        sb.append( ", start( " + start + " )" );
	sb.append( ", duration( " + duration + " )" );
        
        sb.append( " ]" );

        return sb.toString();
    }

}
