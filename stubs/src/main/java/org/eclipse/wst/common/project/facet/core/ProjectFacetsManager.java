/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.wst.common.project.facet.core;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.componentcore.internal.ComponentFile;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Facets by id; a project's installed facets come from its facet metadata file. */
public final class ProjectFacetsManager {

    private static final String METADATA_FILE = ".settings/org.eclipse.wst.common.project.facet.core.xml";

    private static final Map<String, IProjectFacet> FACETS = new ConcurrentHashMap<String, IProjectFacet>();

    public static IProjectFacet getProjectFacet(String id) {
        // Any id yields a facet here, made once per id and then reused, unlike WTP, where
        // getProjectFacet throws IllegalArgumentException for an id that no installed plug-in
        // defines.
        return FACETS.computeIfAbsent(id, key -> () -> key);
    }

    /** @return null when the project has no facet metadata */
    public static IFacetedProject create(IProject project) throws CoreException {
        IFile file = project.getFile(METADATA_FILE);
        if (!file.exists()) {
            return null;
        }
        Set<String> installed = new HashSet<String>();
        NodeList nodes = ComponentFile.parse(file).getElementsByTagName("installed");
        for (int i = 0; i < nodes.getLength(); i++) {
            installed.add(((Element) nodes.item(i)).getAttribute("facet"));
        }
        return facet -> installed.contains(facet.getId());
    }
}
