/*
 * Checks ClassUtil and ParameterizedTypeUtil lookups against one Java project whose sources are
 * written once before all tests. These cover finding types in sources and the JRE, assignability
 * and ambiguity, and resolving simple names through imports. They also cover detecting a changed
 * supertype hierarchy and recognising bean getters and setters alike from an AST declaration, a
 * binding and a Java model method. The fields are static because the @BeforeClass method fills
 * them. The hierarchy test edits Child.java, which no other test reads.
 */
package com.bea.workshop.common.util.jdt;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.Projects;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Type lookups answered by JDT from a Java project's sources and its JRE. */
@RunWith(OsgiRunner.class)
public class ClassUtilLookupTest {

  private static IJavaProject jp;
  private static IProject project;

  @BeforeClass
  public static void sources() throws Exception {
    jp = Projects.javaProject("lookups");
    project = jp.getProject();
    // Besides true bean methods, Bean holds near-misses the checks below must reject: a getter
    // returning Boolean, a bare get(), a getter that is not public, a two-argument setter and a
    // constructor.
    Projects.file(project, "src/t/Bean.java", "package t; public class Bean {"
        + " public String getName() { return null; } public void setName(String n) {}"
        + " public boolean isOn() { return true; } public Boolean isBoxed() { return null; }"
        + " public String getURL() { return null; } public void get() {} String getHidden() { return null; }"
        + " public void setMany(int a, int b) {} public Bean() {} }");
    // Bag is abstract and reaches Collection only through AbstractList, which tests assignability
    // through JRE supertypes.
    Projects.file(project, "src/t/Bag.java", "package t; public abstract class Bag extends java.util.AbstractList<String> {}");
    Projects.file(project, "src/t/Base.java", "package t; public class Base {}");
    Projects.file(project, "src/t/Child.java", "package t; public class Child extends Base {}");
    // User exists only for its imports, through which resolveType turns simple names into
    // qualified ones.
    Projects.file(project, "src/u/User.java", "package u; import java.util.List; import java.util.Map; import t.Bean; class User {}");
  }

  @Test
  public void typesAreFoundInSourcesAndTheJre() throws Exception {
    assertEquals("java.lang.String", ClassUtil.getType("java.lang.String", project).getFullyQualifiedName());
    assertTrue(ClassUtil.getType("t.Bean", project).exists());
    assertNull(ClassUtil.getType("t.Missing", project));
    // A blank name, a leading dot and a trailing dot all give null rather than an exception.
    assertNull(ClassUtil.getType(" ", project));
    assertNull(ClassUtil.getType(".t.Bean", project));
    assertNull(ClassUtil.getType("t.", project));
    // In a project without the Java nature even a JRE type is not found.
    assertNull(ClassUtil.getType("java.lang.String", Projects.project("lookupsplain")));
    // safeGetType gives null for array and generic names but still finds a plain type name.
    assertNull(ClassUtil.safeGetType("t.Bean[]", project));
    assertNull(ClassUtil.safeGetType("java.util.List<String>", project));
    assertNotNull(ClassUtil.safeGetType("t.Bean", project));

    assertTrue(ClassUtil.isAssignableFrom("t.Bag", "java.util.Collection", project));
    assertFalse(ClassUtil.isAssignableFrom("t.Bean", "java.util.Collection", project));
    // A null project gives false rather than an exception.
    assertFalse(ClassUtil.isAssignableFrom("t.Bag", "java.util.Collection", null));
    // An abstract class and an interface count as ambiguous; the concrete class Bean does not.
    assertTrue(ClassUtil.isAmbiguousType("t.Bag", project));
    assertTrue(ClassUtil.isAmbiguousType("java.util.Iterator", project));
    assertFalse(ClassUtil.isAmbiguousType("t.Bean", project));

    ICompilationUnit user = JavaCore.createCompilationUnitFrom(project.getFile("src/u/User.java"));
    assertEquals("t.Bean", ClassUtil.resolveType("Bean", user));
    assertEquals("java.util.List[]", ClassUtil.resolveType("List[]", user));
    // Only type names are qualified, and suffixes are kept: "Map<String, Bean>[]" becomes
    // "java.util.Map<String, Bean>[]" with the type arguments left as written.
    assertEquals("java.util.Map<String, Bean>[]", ClassUtil.resolveType("Map<String, Bean>[]", user));
    assertNull(ClassUtil.resolveType("Nothing", user));

    assertEquals("java.lang.String", ParameterizedTypeUtil.getTypeBinding("java.lang.String", jp).getQualifiedName());
    assertEquals("t.Bean", ParameterizedTypeUtil.getTypeBinding("t.Bean", jp).getQualifiedName());
    assertNull(ParameterizedTypeUtil.getTypeBinding("t.Missing", jp));

    // A closed project yields null; the finally block reopens it because the other tests share
    // this project.
    project.close(null);
    try {
      assertNull(ClassUtil.getType("java.lang.String", project));
    } finally {
      project.open(null);
    }
  }

  @Test
  public void hierarchyChangesAreTold() throws Exception {
    ITypeHierarchy hierarchy = ClassUtil.getType("t.Child", project).newSupertypeHierarchy(null);
    // A hierarchy just built reports no change.
    assertFalse(ClassUtil.hierarchyReallyChanged(hierarchy));
    IFile child = project.getFile("src/t/Child.java");
    // Child now implements Runnable and no longer extends Base, so its supertypes really differ;
    // the true flag forces the write even if the workspace is out of sync with disk.
    child.setContents(new ByteArrayInputStream("package t; public class Child implements Runnable { public void run() {} }".getBytes()), true, false, null);
    assertTrue(ClassUtil.hierarchyReallyChanged(hierarchy));
  }

  @Test
  public void gettersAndSettersAgreeAcrossMethodForms() throws Exception {
    ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
    parser.setSource(JavaCore.createCompilationUnitFrom(project.getFile("src/t/Bean.java")));
    // Bindings are needed for the binding and IMethod forms; parsing the compilation unit gives
    // the parser the project to resolve them against.
    parser.setResolveBindings(true);
    TypeDeclaration bean = (TypeDeclaration) ((CompilationUnit) parser.createAST(null)).types().get(0);
    // Only public getName, isOn with a primitive boolean, getURL and the one-argument setName
    // count; every other method in Bean must be rejected by all three forms.
    List<String> getters = List.of("getName", "isOn", "getURL");
    List<String> setters = List.of("setName");
    for (MethodDeclaration declaration : bean.getMethods()) {
      String name = declaration.getName().getIdentifier();
      IMethodBinding binding = declaration.resolveBinding();
      IMethod method = (IMethod) binding.getJavaElement();
      boolean getter = getters.contains(name), setter = setters.contains(name);
      // The method name is the assertion message, so a failure names the method.
      assertEquals(name, getter, ClassUtil.isGetterMethod(declaration));
      assertEquals(name, getter, ClassUtil.isGetterMethod(binding));
      assertEquals(name, getter, ClassUtil.isGetterMethod(method));
      assertEquals(name, setter, ClassUtil.isSetterMethod(declaration));
      assertEquals(name, setter, ClassUtil.isSetterMethod(binding));
      assertEquals(name, setter, ClassUtil.isSetterMethod(method));
      assertEquals(name, getter || setter, ClassUtil.isGetterOrSetterMethod(binding));
      assertEquals(name, getter || setter, ClassUtil.isGetterOrSetterMethod(declaration));
      if (getter || setter) {
        // getURL keeps "URL" unchanged, isOn gives "on", and getName and setName both give "name".
        String property = name.equals("getURL") ? "URL" : name.equals("isOn") ? "on" : "name";
        assertEquals(property, ClassUtil.getPropertyName(declaration));
        assertEquals(property, ClassUtil.getPropertyName(binding));
        assertEquals(property, ClassUtil.getPropertyName(method));
      }
    }
  }
}
