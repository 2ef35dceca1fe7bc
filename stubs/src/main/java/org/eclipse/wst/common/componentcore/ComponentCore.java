/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.componentcore;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.internal.ComponentFile;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.w3c.dom.Element;

/** Module components of projects, read from each project's component metadata. */
public final class ComponentCore {

    private static final String MODULE_CORE_NATURE = "org.eclipse.wst.common.modulecore.ModuleCoreNature";

    /** @return the project's component, or null when the project lacks the module-core nature */
    public static IVirtualComponent createComponent(IProject project) {
        try {
            return project.hasNature(MODULE_CORE_NATURE) ? new Component(project) : null;
        } catch (CoreException e) {
            return null;
        }
    }

    private static final class Component implements IVirtualComponent {

        private final IProject project;

        Component(IProject project) {
            this.project = project;
        }

        public IProject getProject() {
            return project;
        }

        public IVirtualReference[] getReferences() {
            List<IVirtualReference> refs = new ArrayList<IVirtualReference>();
            try {
                ComponentFile file = new ComponentFile(project);
                for (Element e : file.elements("dependent-module")) {
                    IProject target = file.referencedProject(e);
                    // In this stub, a dependent-module whose handle does not name a workspace
                    // project is skipped. WTP also returns references to archives, such as jars on
                    // a class path.
                    if (target != null) {
                        Component component = new Component(target);
                        IPath runtimePath = new Path(e.getAttribute("deploy-path"));
                        refs.add(new IVirtualReference() {
                            public IVirtualComponent getReferencedComponent() {
                                return component;
                            }

                            public IPath getRuntimePath() {
                                return runtimePath;
                            }
                        });
                    }
                }
            } catch (CoreException e) {
                // unreadable metadata holds no references
            }
            return refs.toArray(new IVirtualReference[refs.size()]);
        }

        /** A runtime path maps to the same path under each wb-resource source folder deployed above it. */
        public IVirtualFolder getRootFolder() {
            return path -> () -> {
                List<IFile> files = new ArrayList<IFile>();
                IPath runtimePath = Path.ROOT.append(path);
                try {
                    for (Element e : new ComponentFile(project).elements("wb-resource")) {
                        IPath deployPath = new Path(e.getAttribute("deploy-path")).makeAbsolute();
                        if (deployPath.isPrefixOf(runtimePath)) {
                            files.add(project.getFile(new Path(e.getAttribute("source-path")).makeRelative()
                                    .append(runtimePath.removeFirstSegments(deployPath.segmentCount()))));
                        }
                    }
                } catch (CoreException e) {
                    // unreadable metadata maps nothing
                }
                return files.toArray(new IFile[files.size()]);
            };
        }
    }
}
