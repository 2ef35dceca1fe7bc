package com.bea.workshop.common.util.performance;

//======================================================================
/**
 * Java system time based timer, which uses the java.lang.System.currentTimeMillis() API.
 */
public class JavaSystemTimer
    extends AbstractTimer
{
    public double time()
    {
        // This is wall-clock time in whole milliseconds since the epoch. Durations include any
        // clock adjustment made while timing.
	return( System.currentTimeMillis() );
    }

    public String toString()
    {
        return( "Java System Timer: " + super.toString() );
    }
}
