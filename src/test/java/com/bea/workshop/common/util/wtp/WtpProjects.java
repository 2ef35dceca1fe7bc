/*
 * Builds test projects shaped as WTP modules. module adds the module-core nature and saves the
 * facets. component and reference write the component metadata by hand, so tests can set up
 * references without going through the code they test.
 */
package com.bea.workshop.common.util.wtp;

import com.bea.workshop.common.util.Projects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;

/** Projects as a user's workspace holds WTP modules: facets saved by FacetedProjectMetadata, the module-core nature, component metadata. */
final class WtpProjects {

  static final String MODULE_CORE_NATURE = "org.eclipse.wst.common.modulecore.ModuleCoreNature";

  /** A module project (plain, or Java when java is true) with the given installed facet ids. */
  static IProject module(String name, boolean java, String... facets) throws Exception {
    IProject p = java ? Projects.javaProject(name).getProject() : Projects.project(name);
    IProjectDescription d = p.getDescription();
    // A Java project keeps its first nature, with the module-core nature added after it. A plain
    // project gets the module-core nature alone.
    String[] natures = java ? new String[] {d.getNatureIds()[0], MODULE_CORE_NATURE} : new String[] {MODULE_CORE_NATURE};
    d.setNatureIds(natures);
    p.setDescription(d, null);
    String[] installed = new String[facets.length];
    // Each facet id is saved at version 1.0, so "jst.web" becomes "jst.web:1.0".
    for (int i = 0; i < facets.length; i++) installed[i] = facets[i] + ":1.0";
    FacetedProjectMetadataTest.save(p, installed);
    return p;
  }

  /** Writes the component metadata: the module's contents are given as XML (wb-resource, dependent-module elements). */
  static void component(IProject p, String moduleContents) throws Exception {
    Projects.file(p, ".settings/org.eclipse.wst.common.component", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<project-modules id=\"moduleCoreId\"><wb-module deploy-name=\"" + p.getName() + "\">" + moduleContents
        + "</wb-module></project-modules>");
  }

  static String reference(String deployPath, IProject target) {
    // The handle repeats the project name as the module name, in the form
    // module:/resource/PROJECT/MODULE. The target project is read from the first segment after the
    // prefix.
    return "<dependent-module deploy-path=\"" + deployPath + "\" handle=\"module:/resource/" + target.getName() + "/"
        + target.getName() + "\"><dependency-type>uses</dependency-type></dependent-module>";
  }
}
