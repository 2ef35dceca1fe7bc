/*
 * Tests EclipseDomUtil parsing from a workspace file and from a Reader, together with
 * DomUtil.elements, and checks that parse failures surface as CoreException.
 */
package com.bea.workshop.common.util;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.io.StringReader;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;

@RunWith(OsgiRunner.class)
public class EclipseDomUtilTest {

  @Test
  public void parsesAWorkspaceFileAndAReader() throws Exception {
    Element root = EclipseDomUtil.root(Projects.file(Projects.project("dom"), "a.xml", "<r><x/>text<y/></r>"));
    List<Element> children = DomUtil.elements(root);
    // The text node between x and y is skipped, leaving two elements with y second.
    assertEquals(2, children.size());
    assertEquals("y", children.get(1).getNodeName());
    assertEquals("r", EclipseDomUtil.doc(new StringReader("<r/>")).getDocumentElement().getNodeName());
  }

  @Test
  public void externalDtdIsNotRead() throws Exception {
    // The DOCTYPE names a DTD file that does not exist; the parse still succeeds and keeps the
    // attribute.
    String xml = "<!DOCTYPE r SYSTEM \"file:/does/not/exist.dtd\"><r a=\"1\"/>";
    assertEquals("1", EclipseDomUtil.root(new StringReader(xml)).getAttribute("a"));
  }

  @Test
  public void malformedXmlGivesAnErrorStatus() {
    try {
      // An unclosed root element must come back as a CoreException with ERROR severity rather than
      // a parser exception.
      EclipseDomUtil.root(new StringReader("<r>"));
      fail();
    } catch (CoreException e) {
      assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
    }
  }
}
