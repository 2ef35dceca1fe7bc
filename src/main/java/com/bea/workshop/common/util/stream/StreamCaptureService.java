/*
 * Reads an input stream on the thread running this service, in character chunks of
 * getBufferSize(), and hands each chunk to a StreamListener. When no listener is given, one that
 * discards data is used instead. Failures while reading, writing to the listener, cleaning up or
 * closing are recorded through the inherited addException rather than thrown. The outcome is set
 * to true only when no exception was recorded. After a listener write fails, the stream is still
 * read to its end, but nothing more is forwarded.
 */
package com.bea.workshop.common.util.stream;

import com.bea.workshop.common.util.system.AbstractServiceRunnable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

//======================================================================
/**
 * Service which reads an input stream and forwards its content to a
 * stream listener.
 */
public class StreamCaptureService
   extends AbstractServiceRunnable
{
   // --------------------------------------------------------------------
   // Fields.
   // --------------------------------------------------------------------
    
    public static final int DEFAULT_BUFFER_SIZE = 512;

   /**
    * Ignores every call; the constructor substitutes it for a null listener, so write() can call
    * the listener without a null check.
    */
   public static class NullListener
      implements StreamListener
   {
      public void write( char[] buf, int offset, int len )
      {
      }
        
      public void write( String data )
      {
      }
        
      public void cleanup()
      {
      }
   }
    
   private final InputStream input;
   private final StreamListener listener;
    
   private boolean listenerFailed = false;
    
   // --------------------------------------------------------------------
   // Public methods.
   // --------------------------------------------------------------------
    
   public StreamCaptureService( String name, InputStream input )
   {
      this( name, input, null );
   }

   public StreamCaptureService( String name, InputStream input,
                                StreamListener listener )
   {
      super( name );
        
      this.input = input;
        
      if( listener == null )
      {
         listener = new NullListener();
      }
      this.listener = listener;
   }
    
   public StreamListener getListener()
   {
      return listener;
   }
    
   protected void runLocal()
   {
      int size = getBufferSize();
      BufferedReader reader = null;
      try
      {
         reader = new BufferedReader( new InputStreamReader( input ) );
            
         char[] buf = new char[size];
         int cnt = -2;
         // read returns -1 at end of stream, which ends the loop; each positive count is forwarded
         // as that many characters from the start of buf.
         while( ( cnt = reader.read( buf, 0, size ) ) > -1 )
         {
            if( listenerFailed )
            {
               continue;
            }
                
            write( buf, 0, cnt );
         }
      }
      catch( IOException ioe )
      {
         // Returning here still runs the finally block, so cleanup and close happen, but
         // setOutcome is skipped because this exception now counts.
         addException( new RuntimeException( "exception encountered reading stream( " + getName() + " ), exception( " + ioe.getMessage() + " )", ioe ) );
         return;
      }
      finally
      {
         try
         {
            // The listener is cleaned up before the reader is closed; an IOException from cleanup
            // is recorded and closing still runs.
            cleanup();
         }
         catch( IOException e )
         {
            addException( new RuntimeException( "failed to cleanup listener( " + listener + " ), exception( " + e.getMessage() + " )", e ) );
         }
            
         if( reader != null )
         {
            try
            {
               reader.close();
            }
            catch( IOException e )
            {
               addException( new RuntimeException( "failed to close stream reader( " + getName() + " ), exception( " + e.getMessage() + " )", e ) );
            }
         }
            
         // Any exception recorded by this service, including a listener failure from earlier
         // chunks, leaves the outcome false.
         if( getExceptionCount() == 0 )
         {
            setOutcome();
         }
      }
   }
    
   private void write( char[] buf, int offset, int len )
   {
      if( listenerFailed )
      {
         return;
      }
        
      try
      {
         listener.write( buf, offset, len );
      }
      catch( Exception e )
      {
         // Only the first listener failure is recorded, because the flag makes later writes return
         // early.
         listenerFailed = true;
            
         addException( new RuntimeException( "exception encountered writing to listener( " + listener + " ), in stream service( " + getName() + " ), exception( " + e.getMessage() + " )", e ) );
      }
   }
    
   public void cleanup()
      throws IOException
   {
      if( listener != null )
      {
         listener.cleanup();
      }
   }
    
   protected int getBufferSize()
   {
      return DEFAULT_BUFFER_SIZE;
   }
}
