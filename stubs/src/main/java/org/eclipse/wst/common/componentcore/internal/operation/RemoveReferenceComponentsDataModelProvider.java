/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.componentcore.internal.operation;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.componentcore.internal.ComponentFile;

/** Removes the source component's references to each target component. */
public class RemoveReferenceComponentsDataModelProvider extends CreateReferenceComponentsDataModelProvider {

    @Override
    protected void change(ComponentFile file, IProject target, String deployPath) {
        file.removeReferences(target);
    }
}
