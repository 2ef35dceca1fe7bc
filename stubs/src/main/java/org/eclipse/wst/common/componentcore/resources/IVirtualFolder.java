/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.runtime.IPath;

public interface IVirtualFolder {

    /** @return the file at the runtime path, relative to this folder */
    IVirtualFile getFile(IPath path);
}
