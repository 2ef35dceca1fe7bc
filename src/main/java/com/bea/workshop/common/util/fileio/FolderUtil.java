/*
 * Creates workspace folders under a project one path segment at a time, and makes sure a single
 * folder exists and is flagged as derived. The string overload resolves a project-relative path to
 * a folder through the workspace root and hands it to the folder overload.
 */
package com.bea.workshop.common.util.fileio;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class FolderUtil
{
    //return the final folder; only creates folders that don't already exist
    public static final IFolder createFolder(IProject project, IFolder folder) throws CoreException
    {
        IFolder finalFolder = folder;
        if (!folder.exists())
        {
            IPath folderPath = folder.getProjectRelativePath();
            // create each segment of the project-relative path in turn
            int count = folderPath.segmentCount();
            // With no segments there is nothing to create, and null is returned instead of the
            // folder.
            if (count <= 0) {
                finalFolder = null;
            }
            else
            {
                String[] segments = folderPath.segments();
                // The walk starts at the project root: for "a/b/c" with only "a" present, "a/b"
                // and then "a/b/c" are created, and "a/b/c" is returned.
                folder = project.getFolder(segments[0]);
                if (!folder.exists())
                {
                    folder.create(false, true, null);
                }
                for (int i = 1; i < segments.length; i++) {
                    folder = folder.getFolder(segments[i]);
                    if (!folder.exists())
                    {
                        folder.create(false, true, null);
                    }
                }
                finalFolder = folder;
            }
        }
        return finalFolder;
    }

    public static void ensureDerivedFolderExists(IFolder folder, IProgressMonitor monitor) throws CoreException
    {
        if (folder != null)
        {
            if (!folder.exists())
            {
                // if the folder exists, but the eclipse doesn't know about it, we need to refresh
                // otherwise, we create the folder
                if (folder.getLocation().toFile().exists())
                {
                    // Depth zero refreshes only this folder, not its contents.
                    folder.refreshLocal(IResource.DEPTH_ZERO,monitor);
                }
                else
                    folder.create(true, true, monitor);
            }
            // Existence is checked again because the refresh or creation above may not have made
            // the folder known, and derived is set only on a folder that exists.
            if (folder.exists())
                folder.setDerived(true);
        }
    }
        //folderRelPath is the path relative to the project
    public static final IFolder createFolder(IProject project, String folderRelPath) throws CoreException
    {
        IPath rootPath = project.getFullPath();
        IPath fqPath = rootPath.append(folderRelPath);
        IFolder folder = ResourcesPlugin.getWorkspace().getRoot().getFolder(fqPath);
        return createFolder(project, folder);
    }

}
