/*
 * Checks FolderUtil in a workspace project. createFolder must create only the missing levels below
 * an existing folder and return an existing folder unchanged. ensureDerivedFolderExists must both
 * create a missing folder and take in a folder that exists only on disk, leaving each existing and
 * marked derived.
 */
package com.bea.workshop.common.util.fileio;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.Projects;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class FolderUtilTest {

  @Test
  public void createsTheMissingLevels() throws Exception {
    IProject p = Projects.project("folders");
    // "a" already exists, so only "b" and "c" are missing and the existing level must not cause a
    // failure.
    p.getFolder("a").create(true, true, null);
    IFolder c = FolderUtil.createFolder(p, "a/b/c");
    assertEquals(p.getFolder("a/b/c"), c);
    assertTrue(c.exists());
    // assertSame: an existing folder passed in comes back as the same object.
    assertSame(c, FolderUtil.createFolder(p, c));
  }

  @Test
  public void derivedFolderIsCreatedOrRefreshedIn() throws Exception {
    IProject p = Projects.project("derived");
    IFolder created = p.getFolder("gen");
    FolderUtil.ensureDerivedFolderExists(created, null);
    assertTrue(created.exists() && created.isDerived());
    IFolder onDisk = p.getFolder("outside");
    // The folder is made on disk only, so the workspace does not yet know it until
    // ensureDerivedFolderExists brings it in.
    assertTrue(onDisk.getLocation().toFile().mkdir());
    FolderUtil.ensureDerivedFolderExists(onDisk, null);
    assertTrue(onDisk.exists() && onDisk.isDerived());
  }
}
