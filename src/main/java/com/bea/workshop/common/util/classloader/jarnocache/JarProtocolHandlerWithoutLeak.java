/*
 * Extends the JDK's internal jar: URL handler so that every connection it opens is a
 * JarURLConnectionWithoutResourceNotFoundLeak with caching turned off.
 */
package com.bea.workshop.common.util.classloader.jarnocache;

import com.bea.workshop.common.util.classloader.JarURLConnectionWithoutResourceNotFoundLeak;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Handler for jar: URLs whose connections close their JarFile (see
 * {@link JarURLConnectionWithoutResourceNotFoundLeak}) and never use the JDK's jar cache, so the
 * jar is not kept open or locked once a resource has been read.
 */
public class JarProtocolHandlerWithoutLeak extends sun.net.www.protocol.jar.Handler
{
    @Override
    protected URLConnection openConnection(URL u) throws IOException
    {
        URLConnection conn = new JarURLConnectionWithoutResourceNotFoundLeak(u);
        // This must happen before the connection connects, because setUseCaches throws
        // IllegalStateException on a connected URLConnection.
        conn.setUseCaches(false);
        return conn;
    }
}
