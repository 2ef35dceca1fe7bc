/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.project.facet.core;

/** A project with facet metadata. */
public interface IFacetedProject {

    boolean hasProjectFacet(IProjectFacet facet);
}
