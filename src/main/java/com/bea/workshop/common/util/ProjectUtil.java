/*
 * Helpers for Eclipse projects: editing a project's nature IDs and build spec, running or
 * scheduling builds, and building a graph of which projects reference which. Node is a generic
 * synchronized node whose children may be shared, so it can form a DAG until convertDagToTree
 * duplicates shared nodes. getProjectReferenceGraph collects each accessible project's references
 * from its description and, for Java projects, from resolved classpath project entries, then
 * assembles Nodes bottom-up so that a project's children are the nodes of the projects it
 * references. The description editors call setDescription only when something actually changed,
 * and scheduleBuild builds projects in a background job in the workspace's computed order.
 */
package com.bea.workshop.common.util;

import com.bea.workshop.common.util.jdt.JavaProjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.osgi.util.NLS;

public class ProjectUtil
{
  public static final String DOT_PROJECT_FILE               = ".project";

  /**
   * Holds an element and an ordered child list; the same child node may be added under several
   * parents.
   */
  public static class Node <T>
  {
    private T element = null;
    private List <Node <T>> children = new ArrayList <Node <T>>();
    /**
     * Read-only view backed by children, so it always reflects later changes while preventing
     * callers from mutating the list through it.
     */
    private List <Node <T>> childrenReadOnly = Collections.unmodifiableList( children );
    
    public synchronized T getElement()
    {
      return element;
    }
    
    public synchronized void setElement( T elem )
    {
      element = elem;
    }
    
    public synchronized boolean hasChildren()
    {
      return !children.isEmpty();
    }
    
    /**
     * Depth-first preorder walk; a node shared by two parents appears once per path that reaches
     * it, and a cycle would recurse without end.
     */
    public synchronized Collection <Node <T>> getAllChildren()
    {
      List <Node <T>> results = new ArrayList <Node <T>> ();
      getAllChildren( results );
      return results;
    }
    
    private synchronized void getAllChildren( List <Node <T>> results )
    {
      for( Node <T> node: children )
      {
        results.add( node );
        node.getAllChildren( results );
      }
    }
    
    public synchronized List <Node <T>> getChildren()
    {
      return childrenReadOnly;
    }
    
    public synchronized void setChildren( List <Node <T>> chld )
    {
      children.clear();
      children.addAll( chld );
    }
    
    public synchronized Node <T> getChild( int index )
    {
      return children.get( index );
    }
    
    public synchronized void setChild( int index, Node <T> node )
    {
      children.set( index, node );
    }
    
    public synchronized void addChild( Node <T> child )
    {
      children.add( child );
    }
    
    public synchronized void removeChild( Node <T> child )
    {
      children.remove( child );
    }
    
    public synchronized Node <T> convertDagToTree()
    {
      Set <Node <T>> markedNodes = new HashSet<Node <T>> ();
      return convertDagToTree( markedNodes );
    }
    
    /**
     * Example: A has children B and C, and both have child D. The walk marks A, B and D; when C
     * reaches D again, D is marked, so a new node D' with D's element and children replaces D
     * under C. The copy's children are then walked too, so a shared subtree is duplicated in full.
     * Node does not override equals, so marking is by instance.
     */
    private synchronized Node <T> convertDagToTree( Set <Node <T>> markedNodes )
    {
      Node <T> node = this;
      // a node reached a second time is duplicated so that the result is a tree
      if( markedNodes.contains( this ) )
      {
        node = new Node <T> ();
        node.setElement( element );
        // setChildren puts the original's child references into the copy's own list, so setChild
        // on the copy leaves the original node untouched.
        node.setChildren( children );
      }
      markedNodes.add( node );
      int n = node.getChildren().size();
      for( int i = 0; i < n; ++i )
      {
        Node <T> x = node.getChild( i );
        Node <T> y = x.convertDagToTree( markedNodes );
        // Replace only when the recursion returned a copy.
        if( x != y )
        {
          node.setChild( i, y );
        }
      }
      return node;
    }

    public String toString()
    {
      StringBuilder buf = new StringBuilder();
      toString( buf, "" );
      return buf.toString();
    }
    
    private void toString( StringBuilder buf, String indent )
    {
      buf.append( indent );
      buf.append( element == null? "<null>": element.toString() );
      buf.append( ' ' );
      // The hash code tells instances apart, so a shared node shows up as the same number on
      // several lines.
      buf.append( hashCode() );
      buf.append( '\n' );
      String childIndent = indent + "  ";
      for( Node <T> child: children )
      {
        child.toString( buf, childIndent );
      }
    }
  }
  
  public static final class CircularReferencesException extends Exception
  {
    private static final long serialVersionUID = 1L;
  }
  
  
  /**
   * Replaces every occurrence in place and keeps the order; for example, [a, b, a] with a replaced
   * by c becomes [c, b, c]. The new array is created on the first match, so with no match the
   * description is not written back.
   */
  public static void replaceNature( IProject project, String oldNatureId, String newNatureId ) throws CoreException
  {
    IProjectDescription pdesc = project.getDescription();
    String [] oldNatureIds = pdesc.getNatureIds();
    String [] newNatureIds = null;
    
    for (int i = 0; i < oldNatureIds.length; i++)
    {
      String natureId = oldNatureIds[i];
      if( natureId.equals( oldNatureId ) )
      {
        if( newNatureIds == null )
        {
          newNatureIds = new String [oldNatureIds.length];
          System.arraycopy( oldNatureIds, 0, newNatureIds, 0, oldNatureIds.length );
        }
        newNatureIds[i] = newNatureId;
      }
    }
    
    if( newNatureIds != null )
    {
      pdesc.setNatureIds( newNatureIds );
      project.setDescription( pdesc, null );
    }
  }
  
  /**
   * Removes only the first occurrence because of the break. For example, removing y from [x, y, z]
   * at i = 1 copies x into slot 0, then z from index 2 into index 1, giving [x, z].
   */
  public static void removeNature( IProject project, String oldNatureId ) throws CoreException
  {
    IProjectDescription pdesc = project.getDescription();
    String [] oldNatureIds = pdesc.getNatureIds();
    String [] newNatureIds = null;
    
    for (int i = 0; i < oldNatureIds.length; i++)
    {
      String natureId = oldNatureIds[i];
      if( natureId.equals( oldNatureId ) )
      {
        if( newNatureIds == null )
        {
          newNatureIds = new String [oldNatureIds.length - 1];
          System.arraycopy( oldNatureIds, 0, newNatureIds, 0, i );
          // When the match is the last element, nothing follows it to copy.
          if( i < oldNatureIds.length - 1)
            System.arraycopy( oldNatureIds, i + 1, newNatureIds, i, oldNatureIds.length - i - 1 );
          break;
        }
      }
    }
    
    if( newNatureIds != null )
    {
      pdesc.setNatureIds( newNatureIds );
      project.setDescription( pdesc, null );
    }
  }
  
  public static boolean hasBuilder( IProject project, String builderId ) throws CoreException
  {
    IProjectDescription pdesc = project.getDescription();
    ICommand [] existingBuildSpec = pdesc.getBuildSpec();
    for (ICommand cmd: existingBuildSpec)
    {
      if( cmd.getBuilderName().equals( builderId ) )
        return true;
    }
    return false;
  }
  
  /**
   * Appends the builder at the end of the build spec, with no arguments, unless a command with
   * that builder name already exists.
   */
  public static void addBuilder( IProject project, String builderId ) throws CoreException
  {
    IProjectDescription pdesc = project.getDescription();
    ICommand [] existingBuildSpec = pdesc.getBuildSpec();
    for (ICommand cmd: existingBuildSpec)
    {
      if( cmd.getBuilderName().equals( builderId ) )
        return;
    }
    
    ICommand [] newBuildSpec = new ICommand[existingBuildSpec.length + 1];
    System.arraycopy( existingBuildSpec, 0, newBuildSpec, 0, existingBuildSpec.length );
    ICommand newCommand = pdesc.newCommand();
    newCommand.setBuilderName( builderId );
    newBuildSpec[newBuildSpec.length - 1] = newCommand;
    pdesc.setBuildSpec( newBuildSpec );
    project.setDescription( pdesc, null );
  }
  
  /**
   * Runs the builder with the arguments stored in its build-spec command; does nothing if the
   * project has no description or the builder is not in its spec.
   */
  public static void runBuilder( IProject project, String builderId,
      IProgressMonitor monitor ) throws CoreException
  {
    ICommand builder = getCommand( project, builderId );
    if( builder != null )
      project.build( IncrementalProjectBuilder.INCREMENTAL_BUILD, builderId, builder.getArguments(), monitor );
  }
  
  public static void scheduleIncrementalBuild( Set <IProject> projects )
  {
    scheduleBuild( projects, IncrementalProjectBuilder.INCREMENTAL_BUILD );
  }
  
  public static void scheduleFullBuild( Set <IProject> projects )
  {
    scheduleBuild( projects, IncrementalProjectBuilder.FULL_BUILD );
  }
  
  public static void scheduleCleanBuild( Set <IProject> projects )
  {
    scheduleBuild( projects, IncrementalProjectBuilder.CLEAN_BUILD );
  }
  
  public static void scheduleBuild( final Set <IProject> projects, final int buildKind )
  {
    final IWorkspace ws = ResourcesPlugin.getWorkspace();
    Job job = new WorkspaceJob( Resources.buildJobName )
    {
      @Override
      public boolean belongsTo( Object family )
      {
        // belongs only to the manual build family
        return family.equals( ResourcesPlugin.FAMILY_MANUAL_BUILD );
      }
    
      public IStatus runInWorkspace( IProgressMonitor monitor ) throws CoreException
      {
        MultiStatus errors = null;
        // Each project is given 1000 ticks, matching the submonitor passed to its build.
        monitor.beginTask( "", projects.size() * 1000 );
        try
        {
          IProject [] pjarray = projects.toArray( new IProject [projects.size()] );
          // The workspace sorts the projects so that referenced projects come before the ones
          // referencing them where possible.
          IWorkspace.ProjectOrder order = ws.computeProjectOrder( pjarray );
          for( IProject project: order.projects )
          {
            try
            {
              project.build( buildKind,
                  ProgressMonitorUtil.submon( monitor, 1000 ) );
            }
            catch( CoreException e )
            {
              // A failing project does not stop the remaining builds; its status is merged and
              // returned at the end.
              errors = recordError( errors, e );
            }
          }
        }
        finally
        {
          monitor.done();
        }
        return errors == null? Status.OK_STATUS: errors;
      }
    
      private MultiStatus recordError( MultiStatus errors, CoreException error )
      {
        if( errors == null )
        {
          // Created lazily so that a run with no failures returns OK_STATUS.
          errors = new MultiStatus( "com.bea.workshop.common.util", IStatus.ERROR, Resources.buildFailed, null );
        }
        errors.merge( error.getStatus() );
        return errors;
      }
    };
    // The workspace build rule keeps this job from running alongside other operations that
    // conflict with building.
    job.setRule( ws.getRuleFactory().buildRule() );
    job.schedule();
  }
  
  private static ICommand getCommand( IProject project, String builderId ) throws CoreException
  {
    IProjectDescription description = project.getDescription();
    if( description == null )
    {
      return null;
    }
    ICommand[] commands = description.getBuildSpec();
    for( int i = 0; i < commands.length; ++i )
    {
      if( commands[i].getBuilderName().equals( builderId ) )
      {
        return commands[i];
      }
    }
    return null;
  }
  
  /**
   * Returns the top-level nodes, which are the projects that no other collected project
   * references; a project referenced by several projects becomes one node shared under each of
   * them.
   */
  public static List <Node <IProject>> getProjectReferenceGraph()
      throws CoreException, CircularReferencesException
  {
    Map <IProject, Set <IProject>> projectReferences = new HashMap <IProject, Set <IProject>> ();
    IWorkspaceRoot wsroot = ResourcesPlugin.getWorkspace().getRoot();
    for( IProject project: wsroot.getProjects() )
    {
      // Inaccessible projects get no entry and are never added as references.
      if ( project.isAccessible() )
      {
        Set <IProject> references = new HashSet <IProject> ();
        projectReferences.put( project, references );
        for( IProject refpj: project.getDescription().getReferencedProjects() )
        {
          if ( refpj.isAccessible() )
            references.add( refpj );
        }
        
        if ( JavaProjectUtil.isJavaProject(project) )
        {
          IJavaProject jproj = JavaCore.create( project );
          for( IClasspathEntry cpe: jproj.getResolvedClasspath( true ) )
          {
            if( cpe.getEntryKind() == IClasspathEntry.CPE_PROJECT )
            {
              // The first path segment of a project classpath entry is the referenced project's
              // name.
              String refpjname = cpe.getPath().segment( 0 );
              IProject refpj = wsroot.getProject( refpjname );
              if ( refpj.isAccessible() )
                references.add( refpj );
            }
          }
        }
      }
    }
    
    List <Node <IProject>> graph = new ArrayList <Node <IProject>> ();
    // Each pass adds a node for every remaining project whose references all already have nodes,
    // including nodes created earlier in the same pass. Example: A references B and B references
    // nothing. If A is visited first in a pass it is skipped and B is added; in the next pass A
    // finds B, takes it as a child, and B leaves the top level, leaving [A].
    while( !projectReferences.isEmpty() )
    {
      List <IProject> toRemove = new ArrayList <IProject> ();
      for( Map.Entry <IProject, Set <IProject>> entry: projectReferences.entrySet() )
      {
        IProject project = entry.getKey();
        List <Node < IProject>> refnodes = new ArrayList < Node< IProject>> ();
        boolean foundAll = true;
        for( IProject refpj: entry.getValue() )
        {
          Node <IProject> refpjnode = findProjectInGraph( graph, refpj );
          if( refpjnode == null )
          {
            foundAll = false;
            break;
          }
          refnodes.add( refpjnode );
        }
        if( foundAll )
        {
          Node <IProject> pjnode = new Node <IProject> ();
          pjnode.setElement( project );
          pjnode.setChildren( refnodes );
          // Referenced nodes stay reachable as children of the new node, so only projects nobody
          // references stay at the top level.
          graph.removeAll( refnodes );   // remove referenced projects from top level
          graph.add( pjnode );
          toRemove.add( project );
        }
      }
      // A pass that adds nothing means the remaining projects can never be satisfied, as when they
      // reference each other in a cycle or a project references itself.
      if( toRemove.isEmpty() )
        throw new CircularReferencesException();
      
      // Removal happens after the pass because the entry set is being iterated above.
      for( IProject project: toRemove )
        projectReferences.remove( project );
    }
    
    return graph;
  }

  /**
   * Depth-first search through the nodes and their descendants, returning the first node whose
   * element equals the project, or null.
   */
  private static Node <IProject> findProjectInGraph( List <Node <IProject>> graph, IProject project )
  {
    for( Node <IProject> node: graph )
    {
      if( node.getElement().equals( project ) )
        return node;
      Node <IProject> res = findProjectInGraph( node.getChildren(), project );
      if( res != null )
        return res;
    }

    return null;
  }
  
  private static final class Resources extends NLS
  {
    // -------------------------------------------------------------------------
    // initialize messages
    // -------------------------------------------------------------------------
    
    static
    {
      // NLS fills the static String fields below from the message bundle named after ProjectUtil's
      // class name, matching each field by its name.
      NLS.initializeMessages( ProjectUtil.class.getName(), Resources.class );
    }
    
    // -------------------------------------------------------------------------
    // messages
    // -------------------------------------------------------------------------
    
    public static String buildJobName;
    
    public static String buildFailed;
  }
}
