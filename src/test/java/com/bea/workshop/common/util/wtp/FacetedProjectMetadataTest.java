/*
 * Round-trips FacetedProjectMetadata through a workspace project. save builds metadata with a
 * primary and a secondary runtime, a fixed jst.java facet and the installed facets it is given.
 * The test then reads the metadata back, checks that markup characters in a name survive another
 * save, and checks that loading from a closed project empties the object.
 */
package com.bea.workshop.common.util.wtp;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.Projects;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import org.eclipse.core.resources.IProject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class FacetedProjectMetadataTest {

  /** Saves metadata with the given installed facets (id:version) and a jst.java fixed facet. */
  static void save(IProject project, String... installed) throws Exception {
    FacetedProjectMetadata md = new FacetedProjectMetadata();
    FacetedProjectMetadata.Runtime primary = new FacetedProjectMetadata.Runtime();
    primary.setName("Primary");
    md.setPrimaryRuntime(primary);
    FacetedProjectMetadata.Runtime secondary = new FacetedProjectMetadata.Runtime();
    secondary.setName("Secondary");
    md.addSecondaryRuntime(secondary);
    FacetedProjectMetadata.FixedFacet fixed = new FacetedProjectMetadata.FixedFacet();
    fixed.setFacetId("jst.java");
    md.addFixedFacet(fixed);
    for (String facet : installed) {
      FacetedProjectMetadata.InstalledFacet f = new FacetedProjectMetadata.InstalledFacet();
      // Each argument must be id:version; an argument without a colon throws
      // ArrayIndexOutOfBoundsException on the version lookup.
      f.setFacetId(facet.split(":")[0]);
      f.setVersion(facet.split(":")[1]);
      md.addInstalledFacet(f);
    }
    md.save(project);
  }

  @Test
  public void saveWritesTheFacetFileAndLoadReadsItBack() throws Exception {
    IProject p = Projects.project("faceted");
    // A new project is not faceted until save writes the file at METADATA_FILE_PATH.
    assertFalse(FacetedProjectMetadata.isFacetedProject(p));
    save(p, "jst.java:17", "jst.web:2.5");
    assertTrue(FacetedProjectMetadata.isFacetedProject(p));
    assertTrue(p.getFile(FacetedProjectMetadata.METADATA_FILE_PATH).exists());

    FacetedProjectMetadata md = new FacetedProjectMetadata(p);
    assertEquals("Primary", md.getPrimaryRuntime().getName());
    assertEquals("Secondary", md.getSecondaryRuntimes().iterator().next().getName());
    assertEquals("jst.java", md.getFixedFacets().iterator().next().getFacetId());
    assertEquals(2, md.getInstalledFacets().size());
    // Reading jst.web back as the second element shows that installed facets keep the order in
    // which they were saved.
    FacetedProjectMetadata.InstalledFacet web = md.getInstalledFacets().toArray(new FacetedProjectMetadata.InstalledFacet[2])[1];
    assertEquals("jst.web", web.getFacetId());
    assertEquals("2.5", web.getVersion());
    // The ampersand, quotes and angle brackets check that save escapes markup characters and that
    // loading restores them.
    md.getPrimaryRuntime().setName("R&D \"<1>\"");
    md.save(p);
    assertEquals("R&D \"<1>\"", new FacetedProjectMetadata(p).getPrimaryRuntime().getName());

    // Loading from a closed project replaces the earlier contents with an empty state: no primary
    // runtime and no installed facets.
    p.close(null);
    md.load(p);
    assertNull(md.getPrimaryRuntime());
    assertTrue(md.getInstalledFacets().isEmpty());
  }
}
