/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.runtime.IPath;

public interface IVirtualReference {

    IVirtualComponent getReferencedComponent();

    /** @return where the referenced component is deployed in the referencing one */
    IPath getRuntimePath();
}
