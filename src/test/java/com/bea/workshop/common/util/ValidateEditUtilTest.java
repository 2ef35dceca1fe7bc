/*
 * Tests ValidateEditUtil.validateEdit on a writable file alone and together with a read-only one.
 */
package com.bea.workshop.common.util;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.IStatus;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class ValidateEditUtilTest {

  @Test
  public void writableFilesAreOkAndReadOnlyOnesAreNot() throws Exception {
    IProject project = Projects.project("edit");
    IFile writable = Projects.file(project, "w.txt", "w");
    IFile readOnly = Projects.file(project, "r.txt", "r");
    // The attributes are a copy: they are changed and then written back with
    // setResourceAttributes.
    ResourceAttributes attributes = readOnly.getResourceAttributes();
    attributes.setReadOnly(true);
    readOnly.setResourceAttributes(attributes);
    assertTrue(ValidateEditUtil.validateEdit(writable).isOK());
    // One read-only file among several is enough for an ERROR result.
    IStatus status = ValidateEditUtil.validateEdit(writable, readOnly);
    assertEquals(IStatus.ERROR, status.getSeverity());
  }
}
