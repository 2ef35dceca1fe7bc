/*
 * Tracks a started Process with three worker threads that the constructor launches. Two threads
 * copy stdout and stderr into string listeners, and one waits for the exit value. The constructor
 * returns only after each worker has marked itself started, so join, terminate and the status
 * queries can use them at once. Status, failure and exception queries combine all three services.
 * join waits for the process first and then for the capture threads, all within one shared
 * timeout.
 */
package com.bea.workshop.common.util.system;

import com.bea.workshop.common.util.stream.StreamCaptureService;
import com.bea.workshop.common.util.stream.StringBufferListener;

import java.util.ArrayList;
import java.util.List;

//======================================================================
/**
 * Response object which tracks an executed process, its exit value
 * and its captured output.
 */
public class RuntimeResponseImpl
    implements RuntimeResponse
{
    // --------------------------------------------------------------------
    // Fields.
    // --------------------------------------------------------------------
        
    private final Process process;
    private final String name;
    /** Redirect stderr to stdout. */
    private final boolean redirectErrorStream;
        
    private final StreamCaptureService stdoutSvc;
    /**
     * With redirection the process error stream is empty, so this service ends at once and
     * getStderr returns the empty string.
     */
    private final StreamCaptureService stderrSvc;
    private final StringBufferListener stdoutListener;
    private final StringBufferListener stderrListener;

    private final WaitForProcessService processSvc;
        
    /**
     * Constructor.
     * @param process The target process.
     * @param name The name of the process.
     * @param redirectErrorStream Redirect stderr to stdout.
     */
    public RuntimeResponseImpl( Process process,
                                String name,
                                boolean redirectErrorStream )
    {
        this.process = process;
        this.name = name;
        this.redirectErrorStream = redirectErrorStream;
            
        stdoutListener = new StringBufferListener();
        stderrListener = new StringBufferListener();
            
        stdoutSvc = new StreamCaptureService( "stdout",
                                              process.getInputStream(),
                                              stdoutListener );
        stderrSvc = new StreamCaptureService( "stderr", 
                                              process.getErrorStream(),
                                              stderrListener );
            
        processSvc = new WaitForProcessService( this.process );
            
        // start threads
        Thread thread =
            new Thread( stdoutSvc,
                        "process-" + name + "-stdoutStreamCapture" );
            
        thread.start();

        thread =
            new Thread( stderrSvc,  
                        "process-" + name + "-stderrStreamCapture" );
            
        thread.start();

        thread =
            new Thread( processSvc, 
                        "process-" + name + "-processService" );
            
        thread.start();

        // wait for threads to get started before returning
        processSvc.waitTillStarted( 20 );
        // Each wait polls every 20 ms until run() has recorded its thread; a service's join throws
        // IllegalStateException while no thread is recorded.
        stdoutSvc.waitTillStarted( 20 );
        stderrSvc.waitTillStarted( 20 );
    }
        
    public String getName()
    {
        return name;
    }
    
    public void join()
        throws InterruptedException
    {
        join( 0 );
    }

    public void join( long millis )
        throws InterruptedException
    {
        // As with Thread.join, zero means wait without limit; a negative timeout is rejected
        // before any waiting.
        if( millis < 0 )
        {
            throw new IllegalArgumentException( "timeout value is negative" );
        }
        
        if( isDone() )
        {
            return;
        }
        
        // The start time is taken once so that the stderr and stdout waits only get what remains
        // of the same budget.
        long start = System.currentTimeMillis();

        processSvc.join( millis );
            
        // For millis 1000, if waiting for the process took 300 ms, timeLeft gives 701 for the
        // stderr wait. If 1000 ms or more have passed, it gives -1 and join returns without
        // waiting on the streams.
        long waitMilli = timeLeft( start, millis );
        if( waitMilli < 0 )
        {
            return;
        }
            
        stderrSvc.join( waitMilli );

        waitMilli = timeLeft( start, millis );
        if( waitMilli < 0 )
        {
            return;
        }
            
        stdoutSvc.join( waitMilli );
    }

    public void terminate()
    {
        // Only the waiting service is flagged and interrupted; it destroys the process on its next
        // loop before waiting again.
        processSvc.terminate();
    }

    public boolean isTerminated()
    {
        return processSvc.isTerminated();
    }

    //----------------------------------------------------------------------
    /**
     * Check to see if all processes and services are done.
     */
    public boolean isDone()
    {
        return( processSvc.isDone() && 
                stdoutSvc.isDone() &&
                stderrSvc.isDone() );
    }
    
    //----------------------------------------------------------------------
    /**
     * Check to see if any processes and services have failed.
     */
    public boolean isFailed()
    {
        return( processSvc.isFailed() || 
                stdoutSvc.isFailed() ||
                stderrSvc.isFailed() );
    }
    
    //----------------------------------------------------------------------
    /**
     * Return exit value of process.
     */
    public int getExitVal()
    {
        // Stays -1 until the waiting service has received the process exit value.
        return processSvc.getExitVal();
    }
    
    //----------------------------------------------------------------------
    /**
     * Redirect stderr to stdout.
     */
    public boolean isRedirectErrorStream()
    {
        return redirectErrorStream;
    }
    
    public String getStdout()
    {
        return stdoutListener.getOutput();
    }
        
    public String getStderr()
    {
        return stderrListener.getOutput();
    }
    
    public int getExceptionCount()
    {
        return( processSvc.getExceptionCount() +
                stderrSvc.getExceptionCount() +
                stdoutSvc.getExceptionCount() );
    }
    
    /**
     * Return NULL, if the number of exceptions is zero.
     */
    public List<Throwable> getExceptions()
    {
        int count = getExceptionCount();
        if( count <= 0 )
        {
            return null;
        }
        
        // Exceptions are gathered in a fixed order: the process waiter first, then stderr, then
        // stdout.
        List<Throwable> exceptions = new ArrayList<Throwable>( count );
            
        exceptions = addInternal( exceptions, processSvc );
        exceptions = addInternal( exceptions, stderrSvc );
        exceptions = addInternal( exceptions, stdoutSvc );

        return exceptions;
    }
    
    private List<Throwable> addInternal( List<Throwable> list, ServiceRunnable runnable )
    {
        for( int i = 0; i < runnable.getExceptionCount(); i++ )
        {
            list.add( runnable.getException( i ) );
        }
        return list;
    }
    
    private static long timeLeft( long start, long duration )
    {
        // Zero means unlimited and is passed on as 0, so each following join also waits without
        // limit.
        if( duration == 0 )
        {
            return( 0 );
        }
        else
        if( duration < 0 )
        {
            return( duration );
        }
        
        long elapsed = System.currentTimeMillis() - start;
            
        if( elapsed >= duration )
        {
            return( -1 );
        }
        else
        {
            // For duration 1000 with 400 ms elapsed this gives 601; because elapsed is below
            // duration here, the result is at least 2 and never becomes the unlimited 0.
            return( duration - elapsed + 1 );
        }
    }
        
    private String getOutput()
    {
        
        // With redirection stdout already holds both streams, so it is shown alone; otherwise both
        // are labelled, stderr first.
        if( redirectErrorStream )
        {
            return getStdout();
        }
        else
        {
            return( "stderr:\n" + getStderr() + 
                    "\n\nstdout:\n" + getStdout() + "\n" );
        }
    }
    
    public String toString()
    {
        return( "isDone( " + isDone() + " ), " + 
                "is failed( " + isFailed() + " ), " +
                "exitVal(" + getExitVal() + "), " + 
                "isRedirectErrorStream( " + isRedirectErrorStream() + " ), " + 
                "output( " + getOutput() + " ), " +
                "exceptions( " + getExceptionCount() + " ), " + 
                "is terminated( " + isTerminated() + " )" 
            );
    }
}
