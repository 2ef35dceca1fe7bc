/*
 * Collects everything written to it in an in-memory StringWriter, which getOutput returns as a
 * single string. Closing a StringWriter has no effect, so cleanup leaves the captured text
 * readable and does not stop further writes.
 */
package com.bea.workshop.common.util.stream;

import java.io.StringWriter;

//======================================================================
/**
 * Simple string buffer listener.
 */
public class StringBufferListener
    implements StreamListener
{
    // --------------------------------------------------------------------
    // Fields.
    // --------------------------------------------------------------------
    
    private StringWriter writer = new StringWriter();
    
    // --------------------------------------------------------------------
    // Public methods.
    // --------------------------------------------------------------------
    
    public void write( char[] buf, int offset, int len )
        throws java.io.IOException
    {
        writer.write( buf, offset, len );
    }
        
    public void write( String data )
        throws java.io.IOException
    {
        writer.write( data );
    }

    /**
     * Clean up any resources.
     */
    public void cleanup()
        throws java.io.IOException
    {
        // Closing does not clear the buffer, so getOutput after cleanup still returns all captured
        // text.
        writer.close();
    }
    
    /**
     * Return the captured output.
     */
    public String getOutput()
    {
        return writer.toString();
    }
}
