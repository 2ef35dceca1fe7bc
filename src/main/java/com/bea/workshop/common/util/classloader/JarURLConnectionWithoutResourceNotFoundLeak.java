package com.bea.workshop.common.util.classloader;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Implementation of JarURLConnection that prevents file description leaks by
 * ensuring the JarFile is closed. This implementation closes the JarFile when
 * InputStream.close() is called or when the connection cannot be established
 * (e.g. not found).
 */
public class JarURLConnectionWithoutResourceNotFoundLeak extends JarURLConnection
{
    private JarFile jarFile;

    private JarEntry jarEntry;

    public JarURLConnectionWithoutResourceNotFoundLeak(URL url)  throws MalformedURLException, IOException 
    {
        super(url);
    }

    /**
     * If the entry cannot be found, makes sure JarFile is closed.
     */
    @Override
    public void connect() throws IOException
    {
        // A non-null jarFile marks the connection as made, so repeated calls from getInputStream()
        // reuse the same JarFile instead of opening another.
        if (jarFile != null) {
            return;
        }
        String jarFilePath = getJarFileURL().getFile();
        // Since URLConnections aren't always opened immediately,
        // it is possible the URL was encoded twice so we try
        // and decode again in order to get at the original URL.
        if (jarFilePath.contains("%") || jarFilePath.contains("+")) {
            try {
                // "my%20lib.jar" becomes "my lib.jar". A '+' is escaped first so that URLDecoder
                // keeps it instead of turning it into a space. If decoding fails, the path is used
                // undecoded.
                jarFilePath = URLDecoder.decode(jarFilePath.replace("+", "%2B"), "UTF-8");
            }
            catch (Exception e) {
                // keep the url as is
            }
        }
        jarFile = new JarFile(jarFilePath);
        jarEntry = jarFile.getJarEntry(getEntryName());
        if (jarEntry == null) {
            // Close before throwing, because the caller gets no stream it could close to free the
            // file handle.
            jarFile.close();
            throw new FileNotFoundException("JAR entry " + getEntryName() +  " not found in " + jarFile.getName());
        }
    }

    /**
     * Closes the jar file when the InputStream is closed
     */
    class JarInputStream extends FilterInputStream {

        public JarInputStream(InputStream src) {
            super(src);
        }
        
        @Override
        public void close() throws IOException {
            super.close();
            // Closing the entry stream closes the whole JarFile, so only one stream per connection
            // is usable.
            JarURLConnectionWithoutResourceNotFoundLeak.this.jarFile.close();
        }
        
    }

    /**
     * if jarEntry != null, return the input stream 
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        connect();
        if (jarEntry == null) {
            throw new FileNotFoundException("JAR entry " + getEntryName() +  " not found in " + jarFile.getName());
        }
        return new JarInputStream(jarFile.getInputStream(jarEntry));
    }

    @Override
    public JarFile getJarFile() throws IOException
    {
        connect();
        return jarFile;
    }

}
