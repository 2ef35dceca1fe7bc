package com.bea.workshop.common.util.performance;

//----------------------------------------------------------------------
/**
 * Simple stop watch interface.  This can be implemented in different ways, 
 * based upon underlying platform or system performance counters.
 */
public interface Timer
{
    //----------------------------------------------------------------------
    /**
     * Start the stopwatch.
     * 
     */
    public void start();

    //----------------------------------------------------------------------
    /**
     * Stop the stopwatch.
     * @return Duration in milliseconds.
     */
    public double stop();

    //----------------------------------------------------------------------
    /**
     * Return the most recent timing duration.
     */
    public double getDuration();

    //----------------------------------------------------------------------
    /**
     * Reset timer.  
     */
    public void reset();
}
