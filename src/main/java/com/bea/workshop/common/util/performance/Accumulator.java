package com.bea.workshop.common.util.performance;

import java.text.NumberFormat;

//======================================================================
/**
 * Class for accumulating statistical information.  This basic accumulator
 * will keep track of minimum value, maximum value, first value, last 
 * value, total, number of operations, and average.
 */
public class Accumulator
    extends BasicAccumulator
{
    // --------------------------------------------------------------------
    // Fields.
    // --------------------------------------------------------------------
    
    private boolean minSet = false;
    /**
     * min, max, first and last are 0 until the first operation is added. The getters cannot tell
     * that apart from a real 0.
     */
    private double min     = 0;
    
    private boolean maxSet = false;
    private double max     = 0;

    private double first   = 0;
    private double last    = 0;
    
    // --------------------------------------------------------------------
    // Constructor.
    // --------------------------------------------------------------------
    
    /**
     * Constructor.
     */
    public Accumulator()
    {
        this( null );
    }

    /**
     * Constructor.
     */
    public Accumulator( String name )
    {
        this( name, null );
    }

    /**
     * Constructor.
     */
    public Accumulator( String name, String description )
    {
        super( name, description );
    }

    // --------------------------------------------------------------------
    // Public methods.
    // --------------------------------------------------------------------
    
    /**
     * Add an operation.
     * @param opValue Value of the operation, added to the total, which
     *     is used for computing the average, and compared to the current
     *     minimum and maximum values.
     */
    public void addOp( double opValue )
    {
        // Each call counts as exactly one operation.
        total = total + opValue;
        opCount = opCount + 1;
        
        updateMinMax( opValue );
        
        last = opValue;
    }
    
    /**
     * Add an average, which has a given number of operations.  This is used
     *     typically when combining two sets of statistics.
     * @param opValue Value of the operation, added to the total, which
     *     is used for computing the average, and compared to the current
     *     minimum and maximum values.
     * @param count The number of operations used to compute the average.
     *     The total is incremented by the product of the average, times
     *     the number of operations.
     */
    public void addWeightedAvg( double opValue, int count )
    {
        // For example, an average of 2.5 over 4 operations adds 10.0 to the total and 4 to
        // opCount. Only the average itself is seen by min, max and last, not the individual
        // values.
        total = total + (opValue * count);
        opCount = opCount + count;
        
        updateMinMax( opValue );

        last = opValue;
    }
    
    /**
     * A null format falls back to Double.toString().
     */
    public String getAvgString( NumberFormat format )
    {
        if( format == null )
        {
            return Double.toString( avg() );
        }
        else
        {
            return format.format( avg() );
        }
    }
    
    protected void updateMinMax( double opValue )
    {
        // first is set together with min and only once, from the first value ever passed in by
        // either add method.
        if( !minSet )
        {
            minSet = true;
            min = opValue;
            
            first = opValue;
        }
        
        // maxSet becomes true on the same call as minSet, so both always start from the same first
        // value.
        if( !maxSet )
        {
            maxSet = true;
            max = opValue;
        }

        // The else is enough because min never exceeds max, so one value cannot be below min and
        // above max at once.
        if( opValue < min )
        {
            min = opValue;
        }
        else
        if( opValue > max )
        {
            max = opValue;
        }
    }

    public double getMin()
    {
        return min;
    }

    public String getMinString( NumberFormat format )
    {
        if( format == null )
        {
            return Double.toString( min );
        }
        else
        {
            return format.format( min );
        }
    }
    
    public double getMax()
    {
        return max;
    }
    
    public String getMaxString( NumberFormat format )
    {
        if( format == null )
        {
            return Double.toString( max );
        }
        else
        {
            return format.format( max );
        }
    }
    
    public double getFirst()
    {
        return first;
    }
    
    public String getFirstString( NumberFormat format )
    {
        if( format == null )
        {
            return Double.toString( first );
        }
        else
        {
            return format.format( first );
        }
    }
    
    public double getLast()
    {
        return last;
    }
    
    public String getLastString( NumberFormat format )
    {
        if( format == null )
        {
            return Double.toString( last );
        }
        else
        {
            return format.format( last );
        }
    }
        
    public String toString()
    {
        return toString( null );
    }
    
    /**
     * Unlike the base class, total and avg are printed here without units. A null format prints
     * plain Double.toString() values.
     */
    public String toString( NumberFormat format )
    {
        StringBuffer sb = new StringBuffer( 256 );

        sb.append( "[ " );
        
        sb.append( "name( " + name + " )" );
        sb.append( ", opCount( " + opCount + " )" );
        sb.append( ", total( " + getTotalString( format ) + " )" );
        sb.append( ", avg( " + getAvgString( format ) + " )" );
        sb.append( ", min( " + getMinString( format ) + " )" );
        sb.append( ", max( " + getMaxString( format ) + " )" );
        sb.append( ", first( " + getFirstString( format ) + " )" );
        sb.append( ", last( " + getLastString( format ) + " )" );
        sb.append( ", description( " + description + " )" );

        sb.append( " ]" );

        return sb.toString();
    }
}
