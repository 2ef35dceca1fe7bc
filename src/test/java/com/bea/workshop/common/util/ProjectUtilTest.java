/*
 * Tests ProjectUtil against real projects in the test workspace: replacing and removing natures,
 * adding and running builders, scheduling full, clean and incremental builds as one manual-build
 * job, and building the project reference graph. Projects come from the Projects helper with
 * auto-build off, so class files appear only when a test builds. Every test uses new project
 * names, because creating a project that already exists fails and only the cycle test deletes its
 * projects.
 */
package com.bea.workshop.common.util;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.ProjectUtil.CircularReferencesException;
import com.bea.workshop.common.util.ProjectUtil.Node;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class ProjectUtilTest {

  private static final String A = "com.bea.workshop.common.util.testNatureA";
  private static final String B = "com.bea.workshop.common.util.testNatureB";
  /**
   * MODULE is the nature that every replace and remove call targets.
   */
  private static final String MODULE = "org.eclipse.wst.common.modulecore.ModuleCoreNature";
  private static final String JAVA_BUILDER = JavaCore.BUILDER_ID;

  /**
   * The description is a copy, so the nature ids take effect only once it is written back with
   * setDescription.
   */
  private static IProject withNatures(String name, String... natures) throws Exception {
    IProject p = Projects.project(name);
    IProjectDescription d = p.getDescription();
    d.setNatureIds(natures);
    p.setDescription(d, null);
    return p;
  }

  private static List<String> natures(IProject p) throws Exception {
    // Order is kept, so assertions also check where each nature sits.
    return List.of(p.getDescription().getNatureIds());
  }

  /** The builder that src/test/resources/fragment.xml declares: it always fails. */
  public static class FailingBuilder extends IncrementalProjectBuilder {
    /**
     * Failing on every build gives the scheduled-build test a project whose failure must be
     * collected into the job result.
     */
    protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
      throw new CoreException(Status.error("failing builder"));
    }
  }

  @Test
  public void naturesAreReplacedAndRemoved() throws Exception {
    IProject p = withNatures("natures", A, MODULE);
    // MODULE was second, so B takes its place and the order stays A, B.
    ProjectUtil.replaceNature(p, MODULE, B);
    assertEquals(List.of(A, B), natures(p));
    // Replacing a nature the project lacks changes nothing, even though the replacement is MODULE.
    ProjectUtil.replaceNature(p, "absent", MODULE);
    assertEquals(List.of(A, B), natures(p));

    // MODULE first, in the middle and last, checking that removal keeps the others in order.
    String[][] cases = {{MODULE, A, B}, {A, MODULE, B}, {A, B, MODULE}};
    for (String[] order : cases) {
      IProjectDescription d = p.getDescription();
      d.setNatureIds(order);
      p.setDescription(d, null);
      ProjectUtil.removeNature(p, MODULE);
      assertEquals(List.of(A, B), natures(p));
    }
    // Removing an absent nature is a no-op.
    ProjectUtil.removeNature(p, "absent");
    assertEquals(List.of(A, B), natures(p));
  }

  @Test
  public void buildersAreAddedOnceAndRun() throws Exception {
    IProject plain = Projects.project("builders");
    assertFalse(ProjectUtil.hasBuilder(plain, "b.one"));
    ProjectUtil.addBuilder(plain, "b.one");
    ProjectUtil.addBuilder(plain, "b.two");
    // Adding b.one again changes nothing: two commands remain and b.two stays second, so a
    // duplicate is neither added nor moved.
    ProjectUtil.addBuilder(plain, "b.one");
    assertEquals(2, plain.getDescription().getBuildSpec().length);
    assertEquals("b.two", plain.getDescription().getBuildSpec()[1].getBuilderName());
    assertTrue(ProjectUtil.hasBuilder(plain, "b.one"));

    IProject p = Projects.javaProject("runbuilder").getProject();  // the Java nature added the Java builder
    Projects.file(p, "src/a/A.java", "package a; public class A {}");
    // An unknown builder id builds nothing and does not throw.
    ProjectUtil.runBuilder(p, "unknown.builder", null);
    assertFalse(p.getFile("bin/a/A.class").exists());
    ProjectUtil.runBuilder(p, JAVA_BUILDER, null);
    // The class file lands in bin because Projects.javaProject makes bin the output folder.
    assertTrue(p.getFile("bin/a/A.class").exists());
  }

  /**
   * Creates a Java project with the Java builder, optionally appends a project entry for on to its
   * classpath, and writes one source file under src/<name>.
   */
  private static IJavaProject dependent(String name, IJavaProject on, String source) throws Exception {
    IJavaProject jp = Projects.javaProject(name);
    ProjectUtil.addBuilder(jp.getProject(), JAVA_BUILDER);
    if (on != null) {
      IClasspathEntry[] cp = jp.getRawClasspath();
      // The copy is one slot longer; the project entry takes the last slot, so the source and JDK
      // entries keep their positions.
      IClasspathEntry[] more = java.util.Arrays.copyOf(cp, cp.length + 1);
      more[cp.length] = JavaCore.newProjectEntry(on.getPath());
      jp.setRawClasspath(more, null);
    }
    Projects.file(jp.getProject(), "src/" + name + "/C.java", source);
    return jp;
  }

  @Test
  public void scheduledBuildsRunInReferenceOrderAndCollectFailures() throws Exception {
    IJavaProject base = dependent("sbase", null, "package sbase; public class C {}");
    IJavaProject user = dependent("suser", base, "package suser; public class C extends sbase.C {}");
    IProject failing = Projects.project("sfailing");
    ProjectUtil.addBuilder(failing, "com.bea.workshop.common.util.failingBuilder");
    // Set.of has no fixed order, so suser compiles only if ProjectUtil builds sbase first; the
    // failing project must not stop the others.
    ProjectUtil.scheduleFullBuild(Set.of(user.getProject(), failing, base.getProject()));
    Job[] jobs = Job.getJobManager().find(ResourcesPlugin.FAMILY_MANUAL_BUILD);
    // All three projects are built by a single job in the manual-build family.
    assertEquals(1, jobs.length);
    assertEquals("Building projects", jobs[0].getName());
    Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
    assertTrue(user.getProject().getFile("bin/suser/C.class").exists());
    // No error markers on suser show that sbase.C was compiled and visible when suser.C was built.
    assertTrue(user.getProject().findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR);
    IStatus result = jobs[0].getResult();
    // The failing builder turns the overall result into ERROR, and its first child status names
    // the failing project.
    assertEquals(IStatus.ERROR, result.getSeverity());
    assertEquals("One or more projects failed to build.", result.getMessage());
    assertTrue(result.getChildren()[0].getMessage().contains("sfailing"));

    // A clean build removes the class file and a later incremental build writes it again, each job
    // joined before checking.
    ProjectUtil.scheduleCleanBuild(Set.of(user.getProject()));
    Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
    assertFalse(user.getProject().getFile("bin/suser/C.class").exists());
    ProjectUtil.scheduleIncrementalBuild(Set.of(user.getProject()));
    Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
    assertTrue(user.getProject().getFile("bin/suser/C.class").exists());
  }

  /**
   * Finds a node by project name in a list, or null; used both on the graph's top level and on a
   * node's children.
   */
  private static Node<IProject> find(List<Node<IProject>> nodes, String name) {
    for (Node<IProject> n : nodes) {
      if (n.getElement().getName().equals(name)) return n;
    }
    return null;
  }

  @Test
  public void referencedProjectsHangUnderTheirReferrers() throws Exception {
    IJavaProject lib = Projects.javaProject("glib");
    IJavaProject app = dependent("gapp", lib, "package gapp; class C {}");
    IProject top = Projects.project("gtop");
    IProjectDescription d = top.getDescription();
    IProject gone = Projects.project("ggone");
    // gtop references gapp, glib and ggone, and gapp also reaches glib through its classpath, so
    // glib is reachable along two paths.
    d.setReferencedProjects(new IProject[] {app.getProject(), lib.getProject(), gone});
    top.setDescription(d, null);
    // Closing ggone after it has been referenced shows that closed projects are left out of the
    // graph.
    gone.close(null);

    List<Node<IProject>> graph = ProjectUtil.getProjectReferenceGraph();
    // Referenced projects are not roots: glib, gapp and ggone appear only under their referrers.
    assertNull(find(graph, "glib"));
    assertNull(find(graph, "gapp"));
    assertNull(find(graph, "ggone"));
    Node<IProject> topNode = find(graph, "gtop");
    // Two children, gapp and glib, because the closed ggone is dropped.
    assertEquals(2, topNode.getChildren().size());
    Node<IProject> appNode = find(topNode.getChildren(), "gapp");
    Node<IProject> libNode = find(topNode.getChildren(), "glib");
    // The glib node under gtop and the one under gapp are the same object, so the graph is a DAG
    // rather than a tree.
    assertSame(libNode, appNode.getChild(0));  // one shared node

    // convertDagToTree copies shared nodes, so each parent gets its own glib node holding the same
    // project.
    Node<IProject> tree = topNode.convertDagToTree();
    Node<IProject> libCopy = find(find(tree.getChildren(), "gapp").getChildren(), "glib");
    assertNotSame(find(tree.getChildren(), "glib"), libCopy);
    assertEquals(lib.getProject(), libCopy.getElement());
  }

  @Test
  public void aCycleThrows() throws Exception {
    // cycleA and cycleB will reference each other, which the graph builder must reject.
    IProject a = Projects.project("cycleA");
    IProject b = Projects.project("cycleB");
    try {
      IProjectDescription d = a.getDescription();
      d.setReferencedProjects(new IProject[] {b});
      a.setDescription(d, null);
      d = b.getDescription();
      d.setReferencedProjects(new IProject[] {a});
      b.setDescription(d, null);
      ProjectUtil.getProjectReferenceGraph();
      fail();
    } catch (CircularReferencesException expected) {
    } finally {
      a.delete(true, null);
      b.delete(true, null);
    }
  }
}
