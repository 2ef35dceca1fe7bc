/*
 * Collects only the element children of a DOM element into a new list, in document order, so
 * callers can walk an XML tree element by element without handling other node kinds.
 */
package com.bea.workshop.common.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for walking DOM trees.
 */
public class DomUtil {

  /**
   * @return the child elements of the element, in document order
   */
  public static List<Element> elements(Element element) {
    List<Element> result = new ArrayList<Element>();
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Text, comment and processing-instruction nodes fail this test and are dropped.
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        result.add((Element) child);
      }
    }
    return result;
  }
}
