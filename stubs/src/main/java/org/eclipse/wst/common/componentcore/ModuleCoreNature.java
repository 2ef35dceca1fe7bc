/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.componentcore;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/** The nature that marks a project as having a module component (declared in plugin.xml). */
public class ModuleCoreNature implements IProjectNature {

    private IProject project;

    public void configure() {
    }

    public void deconfigure() {
    }

    public IProject getProject() {
        return project;
    }

    public void setProject(IProject project) {
        this.project = project;
    }
}
