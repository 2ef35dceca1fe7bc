/*
 * Reads the runtime list that the server core plugin keeps in instance-scope preferences and
 * exposes it as Runtime records. The single shared instance captures the raw preference string
 * once, when getInstance first creates it, so that instance does not see later preference changes.
 * getRuntimes parses the string into the set on demand. Both methods are synchronized, so
 * concurrent callers neither create two instances nor parse into the set at the same time.
 */
package com.bea.workshop.common.util.wtp;

import com.bea.workshop.common.util.DomUtil;
import com.bea.workshop.common.util.EclipseDomUtil;

import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.w3c.dom.Element;

public final class ServerCorePrefs 
{

    private static final String SERVER_CORE_PREF 
        = "org.eclipse.wst.server.core";

    private static final String SERVER_CORE_PREF_RUNTIMES
        = "runtimes";

    private static final String EL_RUNTIME
        = "runtime";

    private static final String ATTR_ID
        = "id";

    private static final String ATTR_NAME
        = "name";

    private static final String ATTR_RUNTIME_TYPE_ID
        = "runtime-type-id";

    private static final String ATTR_TIMESTAMP
        = "timestamp";

    private final String runtimeString;

    private ServerCorePrefs()
    {
        final IEclipsePreferences preference = new InstanceScope().getNode( SERVER_CORE_PREF );
        // A missing key gives null, which getRuntimes treats as nothing to parse.
        this.runtimeString = preference.get( SERVER_CORE_PREF_RUNTIMES, null );
    }

    /**
     * Created lazily by getInstance and kept for as long as the class stays loaded.
     */
    static private ServerCorePrefs instance;

    static public synchronized ServerCorePrefs getInstance()
    {
        if( instance == null )
            instance = new ServerCorePrefs();

        return instance;
    }

    /**
     * Immutable record of one runtime element; it has no equals or hashCode, so identical runtimes
     * are all kept in the set.
     */
    public static final class Runtime
    {
        private String name = null;
        private String id = null;
        private String runtimeTypeId = null;
        private String timestamp = null;

        public Runtime( final String name, final String id, final String runtimeTypeId, final String timestamp )
        {
            this.name = name;
            this.id = id;
            this.runtimeTypeId = runtimeTypeId;
            this.timestamp = timestamp;
        }

        public String getName()
        {
            return this.name;
        }

        public String getId()
        {
            return this.id;
        }
        
        public String getRuntimeTypeId() 
        {
            return this.runtimeTypeId;
        }

        public String getTimestamp()
        {
            return this.timestamp;
        }

    }

    /**
     * Filled only by parse and never cleared; callers see it only through the read-only view.
     */
    private final Set<Runtime> runtimes = new LinkedHashSet<Runtime>();

    private final Set<Runtime> runtimesReadOnly 
        = Collections.unmodifiableSet( this.runtimes );

    public synchronized Set<Runtime> getRuntimes()
        throws CoreException
    {
        // Parsing is repeated on every call for as long as the set is empty, for example when the
        // stored value has no runtime elements. Without a stored value there is nothing to parse.
        if( this.runtimes.isEmpty() && this.runtimeString != null )
        {
            parse();
        }
        
        return this.runtimesReadOnly;
    }

    private void parse()
        throws CoreException
    {
        final StringReader reader 
            = new StringReader( this.runtimeString );

        for( final Element e 
                 : DomUtil.elements( EclipseDomUtil.root( reader ) ) )
        {
            final String nodeName = e.getNodeName();

            // Only elements named runtime become records; all others are skipped.
            if( nodeName.equals( EL_RUNTIME ) )
            {
                // getAttribute yields an empty string for an absent attribute, so every field of
                // the record is non-null.
                final String id = e.getAttribute( ATTR_ID );
                final String name = e.getAttribute( ATTR_NAME );
                final String runtimeTypeId = e.getAttribute( ATTR_RUNTIME_TYPE_ID );
                final String timeStamp = e.getAttribute( ATTR_TIMESTAMP );

                final Runtime runtime
                    = new Runtime( name, id, runtimeTypeId, timeStamp );

                this.runtimes.add( runtime );
            }
        }
    }
}
