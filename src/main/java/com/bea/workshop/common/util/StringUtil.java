/*
 * Null-tolerant string helpers: an emptiness test, and changes to the case of the first character
 * only, which return null and the empty string unchanged.
 */
package com.bea.workshop.common.util;

/**
 * String helpers shared by the JDT utilities.
 */
public class StringUtil {

  /**
   * @return true for null or the empty string
   */
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /**
   * "foo" gives "Foo"; the empty string stays empty.
   */
  public static String capitalizeFirstLetter(String s) {
    // The isEmpty guard keeps charAt(0) from throwing on an empty string.
    return isEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * "Foo" gives "foo"; the empty string stays empty.
   */
  public static String lowerCaseFirstLetter(String s) {
    return isEmpty(s) ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }
}
