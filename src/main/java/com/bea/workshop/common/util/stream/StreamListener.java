package com.bea.workshop.common.util.stream;

//======================================================================
/**
 * Stream listener interface, used to capture stream output.
 */
public interface StreamListener
{
    // --------------------------------------------------------------------
    // Public methods.
    // --------------------------------------------------------------------
    
    public void write( char[] buf, int offset, int len )
        throws java.io.IOException;
        
    /**
     * StreamCaptureService only calls the char array form of write.
     */
    public void write( String data )
        throws java.io.IOException;

    /**
     * Clean up any resources.
     */
    public void cleanup()
        throws java.io.IOException;
}
