/*
 * Keeps a running total and operation count, from which avg() derives the mean per operation. Each
 * figure is formatted with a supplied NumberFormat or, when the format is null, with plain Double
 * or Long text. Name and description are fixed at construction, with null stored as the empty
 * string. Units, total and count can be changed later through setters. toString(format) joins
 * name, count, total and average, and appends the units to the total and the average.
 */
package com.bea.workshop.common.util.performance;

import java.text.NumberFormat;

//======================================================================
/**
 * Class for accumulating statistical information.  This basic accumulator
 * will keep track of number of operations, average, and total.
 */
public class BasicAccumulator
{
    // --------------------------------------------------------------------
    // Fields.
    // --------------------------------------------------------------------

    public final static String EMPTY_STRING = "";
    
    protected String name;
    protected String description;
    
    /** Optional string used to indicate units.  Used when displaying
        total and average. */
    protected String units;

    /**
     * Subclasses such as Accumulator add to opCount and total directly. setOpCount and setTotal
     * overwrite either one alone, without checking that the pair still agrees for avg().
     */
    protected long opCount;
    protected double total = 0;

    // --------------------------------------------------------------------
    // Public methods.
    // --------------------------------------------------------------------
    
    /**
     * Constructor.
     */
    public BasicAccumulator()
    {
        this( null );
    }

    /**
     * Constructor.
     * @param name The name of the accumulator.
     */
    public BasicAccumulator( String name )
    {
        this( name, null );
    }

    /**
     * Constructor.
     * @param name The name of the accumulator.
     * @param description The description of the accumulator.
     */
    public BasicAccumulator( String name, String description )
    {
        this.name = name;
        this.description = description;
        
        // Null name and description are replaced by the empty string, so after construction
        // getName and getDescription return "" rather than null.
        if( this.name == null )
        {
            this.name = EMPTY_STRING;
        }

        if( this.description == null )
        {
            this.description = EMPTY_STRING;
        }
    }

    public double avg()
    {
        // With no operations the total is returned unchanged instead of dividing by zero. For
        // example, a total of 12.0 over 4 operations averages 3.0, but a total of 5.0 with a count
        // of 0 returns 5.0.
        if( opCount == 0 )
        {
            return total;
        }
        else
        {
            // return averaged time per operation
            return total / opCount;
        }    
    }
    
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
    
    public void setOpCount( long opCount )
    {
        this.opCount = opCount;
    }
            
    public long getOpCount()
    {
        return opCount;
    }
    
    public String getOpCountString( NumberFormat format )
    {
        // A null format falls back to Long.toString, so 1234 prints as 1234, while a grouping
        // NumberFormat may add separators.
        if( format == null )
        {
            return Long.toString( opCount );
        }
        else
        {
            return format.format( opCount );
        }
    }
    
    public void setTotal( double total )
    {
        this.total = total;
    }
    
    public double getTotal()
    {
        return total;
    }
    
    public String getTotalString( NumberFormat format )
    {
        if( format == null )
        {
            return Double.toString( total );
        }
        else
        {
            return format.format( total );
        }
    }
    
    public String getName()
    {
	return name;
    }

    public String getDescription()
    {
	return description;
    }

    public String getUnits()
    {
        // Null units read as the empty string, so toString still writes the separating space,
        // giving "total( 5.0  )".
        if( units == null )
        {
            return EMPTY_STRING;
        }
        else
        {
            return units;
        }
    }
    
    public void setUnits( String units )
    {
        this.units = units;
    }
        
    public String toString()
    {
        return toString( null );
    }

    public String toString( NumberFormat format )
    {
        StringBuffer sb = new StringBuffer( 256 );

        sb.append( "[ " );
        
        sb.append( "name( " + name + " )" );
        sb.append( ", opCount( " + opCount + " )" );
        sb.append( ", total( " + getTotalString( format ) + " " + getUnits() + " )" );
        sb.append( ", avg( " + getAvgString( format ) + " " + getUnits() + " )" );
        sb.append( ", description( " + description + " )" );

        sb.append( " ]" );

        return sb.toString();
    }
}
