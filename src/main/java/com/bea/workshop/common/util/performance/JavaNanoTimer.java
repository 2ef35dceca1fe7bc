package com.bea.workshop.common.util.performance;

//======================================================================
/**
 * Java Nano time based timer, which uses the java.lang.System.nanoTime() API.
 */
public class JavaNanoTimer
    extends AbstractTimer
{
    public double time()
    {
        // nanoTime() has an arbitrary origin, so only differences between two calls are
        // meaningful. Dividing by 1,000,000 gives milliseconds; 2,500,000 ns becomes 2.5 ms.
        // convert to milliseconds
	return( System.nanoTime() / 1000000d );
    }
    
    public String toString()
    {
        return( "Java Nano Timer: " + super.toString() );
    }
}
