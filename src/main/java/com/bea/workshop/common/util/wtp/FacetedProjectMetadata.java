/*
 * Holds an in-memory model of a project's faceted-project XML file: fixed facets, installed facets
 * with versions, one primary runtime and any secondary runtimes. load clears the model and fills
 * it from the file under .settings. save writes the model back as freshly generated XML, creating
 * the file and its folder when absent. Callers read through unmodifiable views returned by the
 * getters and change the model only through the add, remove and set methods, so the views always
 * reflect the current sets. Set order is insertion order, which load takes from the file and save
 * keeps within each element kind.
 */
package com.bea.workshop.common.util.wtp;

import com.bea.workshop.common.util.DomUtil;
import com.bea.workshop.common.util.EclipseDomUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;

/**
 * Encapsulates the metadata stored in
 * org.eclipse.wst.common.project.facet.core.xml.
 */

public final class FacetedProjectMetadata
{

    /**
     * Project-relative path of the XML file that load reads and save writes; isFacetedProject
     * treats its existence as the whole test.
     */
    static public final String METADATA_FILE_PATH
        = ".settings/org.eclipse.wst.common.project.facet.core.xml";

    static public final String PREFS_FILE_PATH
        = ".settings/org.eclipse.jst.common.project.facet.core.prefs";

    /**
     * The element and attribute names below are shared by load and save, so reading and writing
     * use the same format.
     */
    private static final String EL_FIXED 
        = "fixed";
    private static final String EL_INSTALLED 
        = "installed";
    private static final String EL_RUNTIME
        = "runtime";
    private static final String EL_SECONDARY_RUNTIME
        = "secondary-runtime";
    private static final String ATTR_NAME
        = "name";
    private static final String ATTR_FACET 
        = "facet";
    private static final String ATTR_VERSION 
        = "version";

    /**
     * Mutable holder for a runtime name; it defines no equals or hashCode, so sets of it compare
     * instances by identity.
     */
    public static final class Runtime
    {
        private String name = null;

        public String getName()
        {
            return this.name;
        }

        public void setName( final String name )
        {
            this.name = name;
        }
    }

    public static final class FixedFacet
    {
        private String fid = null;

        public String getFacetId()
        {
            return this.fid;
        }

        public void setFacetId( final String fid )
        {
            this.fid = fid;
        }
    }

    public static final class InstalledFacet
    {
        private String fid = null;
        private String version = null;

        public String getFacetId()
        {
            return this.fid;
        }

        public void setFacetId( final String fid )
        {
            this.fid = fid;
        }

        public String getVersion()
        {
            return this.version;
        }

        public void setVersion( final String version )
        {
            this.version = version;
        }
    }

    /**
     * Sets of these nested classes compare by identity because the classes define no equals or
     * hashCode, so two facets with the same id are both kept and removal needs the very instance
     * that was added.
     */
    private final Set<FixedFacet> fixed = new LinkedHashSet<FixedFacet>();

    /**
     * Live read-only view of fixed: entries added by addFixedFacet or load show up in it without
     * calling the getter again.
     */
    private final Set<FixedFacet> fixedReadOnly
        = Collections.unmodifiableSet( this.fixed );

    private final Set<InstalledFacet> installed = new LinkedHashSet<InstalledFacet>();

    private final Set<InstalledFacet> installedReadOnly
        = Collections.unmodifiableSet( this.installed );

    /**
     * Null when the file has no runtime element or nothing was loaded; save then writes no runtime
     * line.
     */
    private Runtime primaryRuntime = null;

    private final Set<Runtime> secondaryRuntimes
        = new LinkedHashSet<Runtime>();

    private final Set<Runtime> secondaryRuntimesReadOnly 
        = Collections.unmodifiableSet( this.secondaryRuntimes );

    public FacetedProjectMetadata() {}

    /**
     * A missing or inaccessible project or file yields an empty model rather than an exception,
     * while a CoreException raised while reading propagates.
     */
    public FacetedProjectMetadata( final IProject project )
	throws CoreException
    {
        load( project );
    }

    public Set<FixedFacet> getFixedFacets()
    {
        return this.fixedReadOnly;
    }

    public void addFixedFacet( final FixedFacet fixedFacet )
    {
        this.fixed.add( fixedFacet );
    }

    public void removeFixedFacet( final FixedFacet fixedFacet )
    {
        this.fixed.remove( fixedFacet );
    }

    public Set<InstalledFacet> getInstalledFacets()
    {
        return this.installedReadOnly;
    }

    public void addInstalledFacet( final InstalledFacet installedFacet )
    {
        this.installed.add( installedFacet );
    }

    public void removeInstalledFacet( final InstalledFacet installedFacet )
    {
        this.installed.remove( installedFacet );
    }

    public Runtime getPrimaryRuntime()
    {
        return this.primaryRuntime;
    }

    public void setPrimaryRuntime( final Runtime runtime )
    {
        this.primaryRuntime = runtime;
    }

    public Set<Runtime> getSecondaryRuntimes()
    {
        return this.secondaryRuntimesReadOnly;
    }

    public void addSecondaryRuntime( final Runtime runtime )
    {
        this.secondaryRuntimes.add( runtime );
    }

    public void removeSecondaryRuntime( final Runtime runtime )
    {
        this.secondaryRuntimes.remove( runtime );
    }

    public void load( final IProject project )
        throws CoreException
    {
        // Clearing first makes load a full replacement, so reloading an instance never mixes old
        // and new entries, and an early return below leaves the model empty.
        this.fixed.clear();
        this.installed.clear();
        this.primaryRuntime = null;
        this.secondaryRuntimes.clear();

        if( ! project.isAccessible() )
            return;

        final IFile mdfile = getMetadataFile( project );
	// Syncs the workspace with the file system for this one file before the accessibility check,
	// so a file created or deleted outside Eclipse is seen.
	mdfile.refreshLocal( IResource.DEPTH_ZERO, null );

        if( ! mdfile.isAccessible() )
	    return;

        // Elements with names other than the four handled here are skipped.
        for( final Element e 
                 : DomUtil.elements( EclipseDomUtil.root( mdfile ) ) )
        {
            final String name = e.getNodeName();

            if( name.equals( EL_FIXED ) )
            {
                final FixedFacet ffacet = new FixedFacet();
                // DOM getAttribute returns an empty string, not null, when the attribute is
                // absent, so a missing facet id becomes an empty string.
                ffacet.setFacetId( e.getAttribute( ATTR_FACET ) );
                this.fixed.add( ffacet );
            }
            else if( name.equals( EL_INSTALLED ) )
            {
                final InstalledFacet ifacet = new InstalledFacet();
                ifacet.setFacetId( e.getAttribute( ATTR_FACET ) );
                ifacet.setVersion( e.getAttribute( ATTR_VERSION ) );
                this.installed.add( ifacet );
            }
            else if( name.equals( EL_RUNTIME ) )
            {
                // With several runtime elements, each replaces the previous one and the last one
                // wins.
                this.primaryRuntime = new Runtime();
                this.primaryRuntime.setName( e.getAttribute( ATTR_NAME ) );
            }
            else if( name.equals( EL_SECONDARY_RUNTIME ) )
            {
                final Runtime r = new Runtime();
                r.setName( e.getAttribute( ATTR_NAME ) );
                this.secondaryRuntimes.add( r );
            }
        }
    }

    public void save( final IProject project ) 
        throws CoreException
    {
        // The whole document is built in memory first and then written with a single setContents
        // or create call.
        final IFile mdfile = getMetadataFile( project );
	final StringWriter w = new StringWriter();
	final PrintWriter out = new PrintWriter( w );
	final String nl = System.getProperty( "line.separator" );

	// The declaration names UTF-8, which matches the encoding used for the bytes further down.
	out.print( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
	out.print( nl );
	out.print( "<faceted-project>" );
	out.print( nl );

        // Output order is fixed: primary runtime, secondary runtimes, fixed facets, then installed
        // facets, each on its own line indented by two spaces.
        if( this.primaryRuntime != null )
        {
            out.print( "  <" + EL_RUNTIME + " " + ATTR_NAME + "=\"" );
            out.print( escape( this.primaryRuntime.getName() ) );
            out.print( "\"/>" );
            out.print( nl );
        }

        for( final Runtime r : this.secondaryRuntimes )
        {
            out.print( "  <" + EL_SECONDARY_RUNTIME + " " + ATTR_NAME + "=\"" );
            out.print( escape( r.getName() ) );
            out.print( "\"/>" );
            out.print( nl );
        }
                
	for( final FixedFacet ffacet : this.fixed )
	{
	    out.print( "  <" + EL_FIXED + " " + ATTR_FACET + "=\"" );
	    out.print( escape( ffacet.getFacetId() ) );
	    out.print( "\"/>" );
	    out.print( nl );
	}

	for( final InstalledFacet ifacet : this.installed )
	{
	    out.print( "  <" + EL_INSTALLED + " " + ATTR_FACET + "=\"" );
	    out.print( escape( ifacet.getFacetId() ) );
	    out.print( "\" " + ATTR_VERSION + "=\"" );
	    out.print( escape( ifacet.getVersion() ) );
	    out.print( "\"/>" );
	    out.print( nl );
	}

	out.print( "</faceted-project>" );
	out.print( nl );

	byte[] bytes = null;
	
	try
	{
	    // Every Java platform is required to support UTF-8, so the wrapped RuntimeException is not
	    // expected in practice.
	    bytes = w.getBuffer().toString().getBytes( "UTF-8" );
	}
	catch( final UnsupportedEncodingException e )
	{
	    throw new RuntimeException( e );
	}

	final InputStream in = new ByteArrayInputStream( bytes );

	if( mdfile.exists() )
	{
	    // force true writes even if the workspace is out of sync with the disk, and keepHistory
	    // false keeps no local history copy.
	    mdfile.setContents
		( in, true, false, null );
	}
	else
	{
	    // The cast holds because the file path has a folder segment, .settings, so its parent is a
	    // folder and not the project.
	    final IFolder parent = (IFolder) mdfile.getParent();

	    // Only this one folder level is created, since the parent of .settings is the project
	    // itself.
	    if( ! parent.exists() )
		parent.create( true, true, null );

	    mdfile.create( in, true, null );
	}
    }

    /**
     * Judges a project faceted only by whether the metadata file exists in the workspace, with no
     * refresh and no parse.
     */
    public static final boolean isFacetedProject( final IProject project )
    {
        return getMetadataFile( project ).exists();    
    }
    
    private static final IFile getMetadataFile( final IProject project )
    {
        return project.getFile( METADATA_FILE_PATH );
    }

    /** Escapes the characters that may not stand as they are in a double-quoted attribute value. */
    private static final String escape( final String value )
    {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; for example a"b&c becomes a&quot;b&amp;c, and a null value becomes the
        // text null through String.valueOf.
        return String.valueOf( value ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "\"", "&quot;" );
    }

}
