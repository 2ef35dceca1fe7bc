/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.resources.IFile;

public interface IVirtualFile {

    /** @return the workspace files that the runtime path maps to, existing or not */
    IFile[] getUnderlyingFiles();
}
