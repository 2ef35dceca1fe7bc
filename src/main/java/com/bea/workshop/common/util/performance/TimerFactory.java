/*
 * Creates Timer instances from a type code, and the no-argument getInstance picks the
 * nanoTime-based timer.
 */
package com.bea.workshop.common.util.performance;

//======================================================================
/**
 * Factory for returning time stopwatch implementations.
 */
public class TimerFactory
{
    public final static int JAVA_NANO_TIMER = 0;
    public final static int JAVA_SYSTEM_TIMER = 1;

    public static com.bea.workshop.common.util.performance.Timer getInstance()
    {
        return getInstance( JAVA_NANO_TIMER );
    }

    public static com.bea.workshop.common.util.performance.Timer getSystemTimerInstance()
    {
        return getInstance( JAVA_SYSTEM_TIMER );
    }

    public static com.bea.workshop.common.util.performance.Timer getNanoTimerInstance()
    {
        return getInstance( JAVA_NANO_TIMER );
    }

    public static com.bea.workshop.common.util.performance.Timer getInstance( int type )
    {
        try
        {
            // Any code other than JAVA_NANO_TIMER, unknown values included, selects
            // JavaSystemTimer.
            if( type == JAVA_NANO_TIMER )
            {
                return( new JavaNanoTimer() );
            }
            else
            {
                return( new JavaSystemTimer() );
            }
        }
        catch( Throwable t )
        {
            // If constructing the chosen timer throws anything, a JavaSystemTimer is returned in
            // its place.
            return( new JavaSystemTimer() );
        }
    }
}
