package com.bea.workshop.common.util.system;

import java.io.File;
import java.io.IOException;

//======================================================================
/**
 * Helper class for executing processes.
 */
public class ExecHelper
{
    //----------------------------------------------------------------------
    /**
     * Execute the command and return immediately.  Caller should identify
     * a meaningful name to track the process.
     * @param cmd The command and arguments to execute.
     * @param dir The working directory in which to execute the command.
     * @param name The name to identify the process being executed.
     * @return Runtime response object, which keeps track of the process.
     */
    public static RuntimeResponse async( String[] cmd, File dir,
                                         String name )
        throws IOException
    {
        // By default, stderr is merged into stdout.
        return async( cmd, dir, name, true );
    }
    
    //----------------------------------------------------------------------
    /**
     * Execute the command and return immediately.  Caller should identify
     * a meaningful name to track the process.
     * @param cmd The command and arguments to execute.
     * @param dir The working directory in which to execute the command.
     * @param name The name to identify the process being executed.
     * @param redirectErrorStream Redirect stderr to stdout.
     * @return Runtime response object, which keeps track of the process.
     */
    public static RuntimeResponse async( String[] cmd, File dir,
                                         String name, boolean redirectErrorStream )
        throws IOException
    {
        // cmd[0] is the program and the rest are its arguments. A null dir uses this JVM's working
        // directory. An IOException from start() propagates to the caller.
        ProcessBuilder builder = new ProcessBuilder( cmd );
        builder.directory( dir );
        // When this is true, stderr output arrives on the process input stream and the error
        // stream stays empty.
        builder.redirectErrorStream( redirectErrorStream );
        
        Process process = builder.start();
        // The response starts the capture and wait threads and returns only after all three have
        // started.
        return( new RuntimeResponseImpl( process, name, redirectErrorStream ) );
    }
    
}
