/*
 * Serves the jarnocache protocol by turning its URLs into the standard jar:file: form and opening
 * them through JarURLConnectionWithoutResourceNotFoundLeak. That connection closes the opened jar
 * when its stream is closed or when the entry is missing. Parsing and external form go through the
 * same jar:file: form, so jarnocache URLs are read and printed like ordinary jar URLs.
 */
package com.bea.workshop.common.util.classloader.jarnocache;

import com.bea.workshop.common.util.classloader.JarURLConnectionWithoutResourceNotFoundLeak;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implementation of the jarnocache URL handler designed to handle jar URLs
 * without retaining files references.
 */
public class Handler extends sun.net.www.protocol.jar.Handler
{
    public static final String PROTOCOL = "jarnocache";
    @Override
    protected URLConnection openConnection(URL u) throws IOException
    {
        try
        {
            // With an empty host, a jarnocache URL whose file is "/a/lib.jar!/x.txt" becomes
            // "jar:file:/a/lib.jar!/x.txt".
            u = new URL("jar", u.getHost(), "file:" + u.getFile());
            JarURLConnection conn = new JarURLConnectionWithoutResourceNotFoundLeak(u);
            conn.setUseCaches(false);
            return conn;
        }
        catch (Exception e)
        {
            // Any failure, runtime ones included, leaves as an IOException that keeps the original
            // exception as its cause.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }
    
    @Override
    protected void parseURL(URL url, String spec, int start, int limit) {
        URL jarform = null;
        try {
            jarform = new URL("jar:file", url.getHost(), url.getPort(), url.getFile(), this);
        } catch (MalformedURLException e) {
            // this should never happen while creating the jar form
            e.printStackTrace();
            assert(false);
        }
        super.parseURL(jarform, spec, start, limit);
        // The spec is parsed against the jar form, but the result is written back with the URL's
        // own protocol, so the URL stays jarnocache.
        setURL(url,url.getProtocol(),jarform.getHost(),jarform.getPort(),jarform.getAuthority(), jarform.getUserInfo(), jarform.getPath(),jarform.getQuery(),jarform.getRef());
    }
    
    
    @Override
    protected String toExternalForm(URL url) {
        try {
            URL u = new URL("jar", url.getHost(), "file:" + url.getFile());
            return u.toExternalForm();
        } catch (MalformedURLException e) {
            // this should never happen creating the jar form
            e.printStackTrace();
            assert (false);
            throw new RuntimeException(e);
        }
    }
}
