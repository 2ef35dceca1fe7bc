/*
 * Checks how J2EEProjectDependencyUtil rewrites module manifests and handles old-style component
 * dependencies in workspace projects built with WtpProjects. The first test adds a dependency
 * between EAR modules and reads the Class-Path back. The second makes edits fail through a
 * read-only manifest and through a component whose manifest cannot be found. The last builds
 * modules with 1.0.x .component files that record a lib project three ways, checks which modules
 * need an update, and checks what the update removes.
 */
package com.bea.workshop.common.util.wtp;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.Projects;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class J2EEProjectDependencyUtilTest {

  /**
   * Deploys the module folder at the component's root, so module/META-INF/MANIFEST.MF becomes the
   * manifest that is found. The read-only test leaves this out, which is how it gets the
   * missing-manifest error.
   */
  private static final String SOURCE_ROOT = "<wb-resource deploy-path=\"/\" source-path=\"/module\"/>";

  /**
   * Returns the Class-Path entries in order, as read through the utility's archive manifest.
   */
  private static List<String> classPath(IFile manifest) throws Exception {
    return Arrays.asList(J2EEProjectDependencyUtil.getArchiveManifest(manifest).getClassPathTokenized());
  }

  @Test
  public void theTargetJarEndsTheSourceManifestClassPathOnce() throws Exception {
    IProject ear = WtpProjects.module("mear", false, "jst.ear");
    IProject source = WtpProjects.module("msource", false, "jst.utility");
    IProject target = WtpProjects.module("mtarget", false, "jst.utility");
    WtpProjects.component(source, SOURCE_ROOT);
    IFile manifest = Projects.file(source, "module/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nClass-Path: mtarget.jar a.jar\nX-Kept: yes\n");
    WtpProjectUtil.addProjectToEar(ear, source);
    WtpProjectUtil.addProjectToEar(ear, target);

    // mtarget.jar is moved to the end rather than listed twice, so "mtarget.jar a.jar" becomes
    // "a.jar mtarget.jar".
    J2EEProjectDependencyUtil.addDependency(source, target, ear, null);
    assertEquals(List.of("a.jar", "mtarget.jar"), classPath(manifest));
    // Adding the same dependency through the component overload leaves the list unchanged, and
    // headers other than Class-Path survive the rewrite.
    J2EEProjectDependencyUtil.addModuleDependency(ComponentCore.createComponent(source), ComponentCore.createComponent(target), null);
    assertEquals(List.of("a.jar", "mtarget.jar"), classPath(manifest));
    assertTrue(new String(manifest.getContents().readAllBytes()).contains("X-Kept: yes"));

    // With the EAR as target, mear.jar (the project name plus .jar) is appended after the existing
    // entries.
    J2EEProjectDependencyUtil.updateManifestDependency(source, ear, manifest, null);
    assertEquals(List.of("a.jar", "mtarget.jar", "mear.jar"), classPath(manifest));
  }

  @Test
  public void readOnlyAndMissingManifestsFail() throws Exception {
    IProject source = WtpProjects.module("rosource", false, "jst.utility");
    IProject target = WtpProjects.module("rotarget", false, "jst.utility");
    IFile manifest = Projects.file(source, "module/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
    // Marking the file read-only makes validateEdit refuse it, and the thrown exception carries
    // that status's message.
    ResourceAttributes attributes = manifest.getResourceAttributes();
    attributes.setReadOnly(true);
    manifest.setResourceAttributes(attributes);
    try {
      J2EEProjectDependencyUtil.updateManifestDependency(source, target, manifest, null);
      fail();
    } catch (ExecutionException e) {
      assertEquals(manifest.getWorkspace().validateEdit(new IFile[] {manifest}, null).getMessage(), e.getMessage());
    }
    try {  // no source folder is deployed at the component's root, so there is no manifest
      J2EEProjectDependencyUtil.updateManifestDependency(ComponentCore.createComponent(source), ComponentCore.createComponent(target), null);
      fail();
    } catch (ExecutionException e) {
      assertEquals("Error reading the manifest file META-INF/MANIFEST.MF.", e.getMessage());
    }
  }

  /** A Java module with a 1.0.x .component file, referencing lib at the deploy path, with lib on its raw classpath. */
  private static IProject oldModule(String name, IProject lib, String deployPath, String... facets) throws Exception {
    IProject p = WtpProjects.module(name, true, facets);
    Projects.file(p, ".settings/.component", "<project-modules/>");
    WtpProjects.component(p, WtpProjects.reference(deployPath, lib));
    IJavaProject jp = JavaCore.create(p);
    IClasspathEntry[] cp = jp.getRawClasspath();
    // Appends a project entry for lib to the existing raw classpath instead of replacing it.
    IClasspathEntry[] more = Arrays.copyOf(cp, cp.length + 1);
    more[cp.length] = JavaCore.newProjectEntry(lib.getFullPath());
    jp.setRawClasspath(more, null);
    IProjectDescription d = p.getDescription();
    // The project reference is the third place lib is recorded, next to the component reference
    // and the classpath entry.
    d.setReferencedProjects(new IProject[] {lib});
    p.setDescription(d, null);
    return p;
  }

  /**
   * True when any raw classpath entry's path equals lib's full path.
   */
  private static boolean onClasspath(IProject p, IProject lib) throws Exception {
    return Arrays.stream(JavaCore.create(p).getRawClasspath()).anyMatch(e -> e.getPath().equals(lib.getFullPath()));
  }

  @Test
  public void oneZeroModuleDependenciesAreDetectedAndUpdated() throws Exception {
    IProject lib = WtpProjects.module("olib", true, "jst.utility");
    IProject util = oldModule("outil", lib, "/", "jst.utility");
    IProject web = oldModule("oweb", lib, "/WEB-INF/lib", "jst.web");
    IProject ear = WtpProjects.module("oear", false, "jst.ear");
    Projects.file(ear, ".settings/.component", "<project-modules/>");
    WtpProjects.component(ear, WtpProjects.reference("/", lib));
    // Both Java modules with old references need an update. The EAR does not, even though it also
    // has an old-format file and a reference to lib, and neither does lib itself.
    assertTrue(J2EEProjectDependencyUtil.requires1_0_XModuleDependencyUpdate(util));
    assertTrue(J2EEProjectDependencyUtil.requires1_0_XModuleDependencyUpdate(web));
    assertFalse(J2EEProjectDependencyUtil.requires1_0_XModuleDependencyUpdate(ear));
    assertFalse(J2EEProjectDependencyUtil.requires1_0_XModuleDependencyUpdate(lib));

    // For a reference deployed at the root, the update removes lib from the classpath, from the
    // project references and from the component, after which no further update is needed.
    J2EEProjectDependencyUtil.update1_0_XModuleDependencies(util, null);
    assertFalse(onClasspath(util, lib));
    assertEquals(0, util.getDescription().getReferencedProjects().length);
    assertEquals(0, ComponentCore.createComponent(util).getReferences().length);
    assertFalse(J2EEProjectDependencyUtil.requires1_0_XModuleDependencyUpdate(util));

    J2EEProjectDependencyUtil.update1_0_XModuleDependencies(web, null);  // a WEB-INF/lib reference stays
    assertFalse(onClasspath(web, lib));
    // The web module loses its classpath entry but keeps lib both as a project reference and as
    // its single component reference.
    assertEquals(List.of(lib), Arrays.asList(web.getDescription().getReferencedProjects()));
    assertEquals(1, ComponentCore.createComponent(web).getReferences().length);
  }
}
