/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.project.facet.core;

/** A project facet, known by its id. */
public interface IProjectFacet {

    String getId();
}
