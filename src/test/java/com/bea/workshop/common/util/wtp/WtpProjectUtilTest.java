/*
 * Checks WtpProjectUtil's facet tests and module-reference lookups on projects made by
 * WtpProjects, which write the facets and component metadata straight into each project. The first
 * test crosses five projects with every facet check, filter and finder, so each check must hold
 * for its own project and fail for the other four. The second test links an EAR, a web module and
 * utility modules. Some links are made through WtpProjectUtil and J2EEProjectDependencyUtil and
 * one is written by hand. It then reads the links back from both ends.
 */
package com.bea.workshop.common.util.wtp;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.Projects;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class WtpProjectUtilTest {

  @Test
  public void facetChecksFollowTheInstalledFacets() throws Exception {
    IProject web = WtpProjects.module("fweb", false, "jst.java", "jst.web");
    IProject ear = WtpProjects.module("fear", false, "jst.ear");
    IProject util = WtpProjects.module("futil", false, "jst.java", "jst.utility");
    IProject ejb = WtpProjects.module("fejb", false, "jst.ejb");
    IProject plain = Projects.project("fplain");
    for (IProject p : new IProject[] {web, ear, util, ejb, plain}) {
      assertEquals(p == web, WtpProjectUtil.isDynamicWebProject(p));
      assertEquals(p == ear, WtpProjectUtil.isEarProject(p));
      assertEquals(p == util, WtpProjectUtil.isUtilityProject(p));
      assertEquals(p == ejb, WtpProjectUtil.isEJBProject(p));
      // Only web and util install jst.java; the EAR, EJB and plain projects do not. So
      // hasProjectFacet must follow the saved facet list, not the kind of project.
      assertEquals(p != plain && p != ear && p != ejb, WtpProjectUtil.hasProjectFacet(p, ProjectFacetsManager.getProjectFacet("jst.java")));
      assertEquals(p == ear, WtpProjectUtil.createEarProjectFilter().check(p));
      assertEquals(p == web, WtpProjectUtil.createDynamicWebProjectFilter().check(p));
    }
    assertTrue(WtpProjectUtil.findEarProjects().contains(ear));
    assertFalse(WtpProjectUtil.findEarProjects().contains(web));
    assertTrue(WtpProjectUtil.findDynamicWebProjects().contains(web));
    assertFalse(WtpProjectUtil.findDynamicWebProjects().contains(util));
  }

  @Test
  public void moduleReferencesAreRecordedAndReadBack() throws Exception {
    IProject ear = WtpProjects.module("rear", false, "jst.ear");
    IProject web = WtpProjects.module("rweb", false, "jst.web");
    IProject lib = WtpProjects.module("rlib", false, "jst.utility");
    IProject lib2 = WtpProjects.module("rlib2", false, "jst.utility");
    IProject external = WtpProjects.module("rext", false, "jst.utility");
    // This reference is written by hand at deploy path "/". The asserts below expect the first
    // flag of findProjectsReferencedByWebApp to select it and the second flag to select lib and
    // lib2.
    WtpProjects.component(web, WtpProjects.reference("/", external));

    WtpProjectUtil.addProjectToEar(ear, web);
    J2EEProjectDependencyUtil.addEARDependency(ear, web, null);  // already there: nothing changes
    // Equality with a one-element list is what proves that the repeated add stored no second
    // reference to web.
    assertEquals(java.util.List.of(web), J2EEProjectDependencyUtil.getEARProjects(ear));
    assertEquals(Set.of(web), WtpProjectUtil.findReferencedProjects(ear));

    WtpProjectUtil.addProjectToWebApp(web, lib);
    J2EEProjectDependencyUtil.addWebLibDependency(ComponentCore.createComponent(web), ComponentCore.createComponent(lib2), true, true, null);
    assertEquals(Set.of(external, lib, lib2), WtpProjectUtil.findProjectsReferencedByWebApp(web));
    assertEquals(Set.of(external), WtpProjectUtil.findProjectsReferencedByWebApp(web, true, false));
    assertEquals(Set.of(lib, lib2), WtpProjectUtil.findProjectsReferencedByWebApp(web, false, true));
    assertEquals(Set.of(external, lib, lib2), WtpProjectUtil.findProjectsReferencedByWebApp(web, true, true));
    assertEquals(Set.of(), WtpProjectUtil.findProjectsReferencedByWebApp(web, false, false));

    // Beyond the EAR's single direct module, the set also holds every project that web references,
    // external included.
    assertEquals(Set.of(web, external, lib, lib2), WtpProjectUtil.findProjectsReferencedByEar(ear));
    // lib is reached only through web, so the lookup must look past the EAR's direct modules. An
    // EAR that nothing references gets an empty set and is not counted as referencing itself.
    assertEquals(Set.of(ear), WtpProjectUtil.findReferencingEarProjects(lib));
    assertEquals(Set.of(), WtpProjectUtil.findReferencingEarProjects(ear));
  }
}
