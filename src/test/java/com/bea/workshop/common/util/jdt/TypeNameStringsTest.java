/*
 * Checks the string functions that split, strip and classify Java type names and turn bean
 * property names into accessor names, with the class loaded inside the OSGi framework by
 * OsgiRunner. Each assertion is a worked example of one rule, such as how qualifiers are dropped
 * inside type arguments, how unbalanced brackets and braces are reported, or how wildcard bounds
 * are cut away. The tests share no state.
 */
package com.bea.workshop.common.util.jdt;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The string helpers of ClassUtil and ParameterizedTypeUtil. */
@RunWith(OsgiRunner.class)
public class TypeNameStringsTest {

  @Test
  public void classAndPackageNames() {
    // getClassName drops the package of every qualified name, including names inside type
    // arguments, but keeps the arguments and the array suffix, so
    // java.util.List<java.lang.String>[] becomes List<String>[].
    assertEquals("List<String>[]", ClassUtil.getClassName("java.util.List<java.lang.String>[]"));
    assertEquals("Map", ClassUtil.getClassName("java.util.Map"));
    assertEquals("Map<String,Integer>", ClassUtil.getClassName("java.util.Map<java.lang.String,java.lang.Integer>"));
    // Nested arguments are simplified at every depth, and the result has no space after the
    // commas.
    assertEquals("Map<String,List<Integer>>", ClassUtil.getClassName("java.util.Map<java.lang.String,java.util.List<java.lang.Integer>>"));
    // The Object overload reports the simple name of the argument's runtime class.
    assertEquals("Integer", ClassUtil.getClassName(Integer.valueOf(1)));
    // The cast selects the String overload, and a null name yields null rather than an exception.
    assertNull(ClassUtil.getClassName((String) null));
    assertEquals("java.util", ClassUtil.getPackageName("java.util.Map"));
    assertNull(ClassUtil.getPackageName("Map"));
    assertEquals("a.B.C", ClassUtil.$toDot("a.B$C"));
    // A primitive name counts as fully qualified even though it has no dot, but a bare class name
    // such as B does not.
    assertTrue(ClassUtil.isFullyQualified("int"));
    assertTrue(ClassUtil.isFullyQualified("a.B"));
    assertFalse(ClassUtil.isFullyQualified("B"));
  }

  @Test
  public void simplePrimitiveAndWrapperTypes() {
    // BigDecimal and the primitive char both count as simple types, while an array of primitives
    // counts as complex.
    assertTrue(ClassUtil.isSimpleType("java.math.BigDecimal"));
    assertTrue(ClassUtil.isSimpleType("char"));
    assertTrue(ClassUtil.isComplexType("int[]"));
    // void counts as primitive but has no wrapper, so getPrimitiveWrapper returns null for it, as
    // it does for any non-primitive name.
    assertTrue(ClassUtil.isPrimitiveType("void"));
    assertFalse(ClassUtil.isPrimitiveType("java.lang.Integer"));
    assertTrue(ClassUtil.isPrimitiveWrapper("java.lang.Character"));
    assertEquals("java.lang.Boolean", ClassUtil.getPrimitiveWrapper("boolean"));
    assertNull(ClassUtil.getPrimitiveWrapper("void"));
    assertNull(ClassUtil.getPrimitiveWrapper("String"));
  }

  @Test
  public void bracketsBracesArraysAndTypeParameters() {
    assertTrue(ClassUtil.isArrayType("int[]"));
    // Any number of empty [] pairs passes, and so does a name with no brackets at all; brackets
    // that hold text, or text after the brackets, fail.
    assertTrue(ClassUtil.hasMatchingArrayBrackets("int[][]"));
    assertTrue(ClassUtil.hasMatchingArrayBrackets("int"));
    assertFalse(ClassUtil.hasMatchingArrayBrackets("int[x]"));
    assertFalse(ClassUtil.hasMatchingArrayBrackets("Foo[] x"));
    // Angle braces must balance and nest, so both an extra closing brace and a missing one fail.
    assertTrue(ClassUtil.hasMatchingTypeParameterBraces("Map<K,List<V>>"));
    assertFalse(ClassUtil.hasMatchingTypeParameterBraces("Foo<Bar>>"));
    assertFalse(ClassUtil.hasMatchingTypeParameterBraces("Map<String"));
    // stripTypeParameters cuts from the first < onward, so the array suffix after the arguments is
    // lost too; an unclosed argument list is returned unchanged.
    assertEquals("List", ClassUtil.stripTypeParameters("List<String>[]"));
    assertEquals("Map<String", ClassUtil.stripTypeParameters("Map<String"));
    // stripArrayDimensions removes every trailing [] pair along with any type arguments before
    // them, but a lone unmatched [ is left in place.
    assertEquals("Foo", ClassUtil.stripArrayDimensions("Foo[][]"));
    assertEquals("List", ClassUtil.stripArrayDimensions("List<String>[]"));
    assertEquals("Foo[", ClassUtil.stripArrayDimensions("Foo["));
  }

  @Test
  public void beanPropertyNames() {
    // encodePropertyName capitalizes a lower-case first letter. A name that already starts with a
    // capital gets a leading underscore instead, except an all-capitals name such as URL, which is
    // kept as is. A name that starts with an underscore is left alone.
    assertEquals("Foo", ClassUtil.encodePropertyName("foo"));
    assertEquals("_Bar", ClassUtil.encodePropertyName("Bar"));
    assertEquals("URL", ClassUtil.encodePropertyName("URL"));
    assertEquals("_foo", ClassUtil.encodePropertyName("_foo"));
    assertEquals("X", ClassUtil.encodePropertyName("x"));
    // decodePropertyName lower-cases a single leading capital, so Foo and X become foo and x. It
    // leaves all-capitals names and underscore-prefixed names unchanged, so _Bar does not turn
    // back into Bar.
    assertEquals("foo", ClassUtil.decodePropertyName("Foo"));
    assertEquals("URL", ClassUtil.decodePropertyName("URL"));
    assertEquals("_Bar", ClassUtil.decodePropertyName("_Bar"));
    assertEquals("x", ClassUtil.decodePropertyName("X"));
    // Only the primitive boolean gets the is prefix. The wrapper Boolean gets get, the alternate
    // getter name is the get form, and a setter keeps an all-capitals property as is.
    assertEquals("isOn", ClassUtil.getGetterName("on", "boolean"));
    assertEquals("getOn", ClassUtil.getGetterName("on", "java.lang.Boolean"));
    assertEquals("getOn", ClassUtil.getAlternateGetterName("on", "boolean"));
    assertEquals("setURL", ClassUtil.getSetterName("URL"));
  }

  @Test
  public void genericTypesAndParameters() {
    // A name counts as parameterized only when a < comes before a matching >, so an empty name, a
    // plain name and reversed braces are all rejected.
    assertTrue(ParameterizedTypeUtil.isParameterizedType("Map<K,List<V>>"));
    assertFalse(ParameterizedTypeUtil.isParameterizedType("Map"));
    assertFalse(ParameterizedTypeUtil.isParameterizedType(""));
    assertFalse(ParameterizedTypeUtil.isParameterizedType("a>b<"));
    // Unlike stripTypeParameters, getGenericType keeps the array suffix, and it returns a name
    // without arguments unchanged.
    assertEquals("List[]", ParameterizedTypeUtil.getGenericType("List<String>[]"));
    assertEquals("List", ParameterizedTypeUtil.getGenericType("List"));
    // The arguments are split at the comma without trimming, so " Integer" keeps its leading
    // space; a name without arguments gives null.
    assertEquals(List.of("String", " Integer"), ParameterizedTypeUtil.getParameterTypesForGenericType("Map<String, Integer>"));
    assertNull(ParameterizedTypeUtil.getParameterTypesForGenericType("Map"));
    // The string form returns everything between the outermost braces, nested arguments included.
    assertEquals("K,List<V>", ParameterizedTypeUtil.getParameterTypesAsStringForGenericType("Map<K,List<V>>"));
    assertNull(ParameterizedTypeUtil.extractParameterTypesFormString(null));
    // getParameterType drops the extends or super part of a wildcard and trims surrounding spaces,
    // for class names and type variables alike.
    assertEquals("Number", ParameterizedTypeUtil.getParameterType("? extends Number"));
    assertEquals("Integer", ParameterizedTypeUtil.getParameterType("? super Integer "));
    assertEquals("T", ParameterizedTypeUtil.getParameterType("? extends T"));
    assertEquals("E", ParameterizedTypeUtil.getParameterType("? super E"));
    assertEquals("String", ParameterizedTypeUtil.getParameterType(" String "));
  }
}
