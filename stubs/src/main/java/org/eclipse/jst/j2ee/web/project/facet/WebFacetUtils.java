/* WTP stand-in (stubs/): WTP cannot run here, so this bundle serves the members the plug-in calls, working on the projects' own files. */
package org.eclipse.jst.j2ee.web.project.facet;

import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

public final class WebFacetUtils {

    public static final IProjectFacet WEB_FACET = ProjectFacetsManager.getProjectFacet("jst.web");
}
