/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.resources.IProject;

/** The module component of a project. */
public interface IVirtualComponent {

    IProject getProject();

    /** @return the component's references to other components, as its metadata lists them */
    IVirtualReference[] getReferences();

    /** @return the folder at the root of the component's runtime layout */
    IVirtualFolder getRootFolder();
}
