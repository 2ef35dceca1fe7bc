/*
 * Builds file-system classpaths for a workspace Java project or an OSGi bundle, and reports where
 * a container sits relative to source folders. For a project, createClasspath walks the resolved
 * classpath, adding output folders and libraries. It recurses into referenced projects with one
 * shared visited set, so cycles stop, and addCPEntry drops duplicates while keeping first-seen
 * order. For a bundle, the private getPluginClasspath resolves the install directory, appends each
 * Bundle-ClassPath entry, then follows reexported Require-Bundle entries into the same list.
 * createClasspathString joins either list with the platform path separator for use as a VM
 * argument.
 */
package com.bea.workshop.common.util.jdt;

import com.bea.workshop.common.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

public class ClasspathUtil {

	/**
	 * Convert the IPath list into a String that can be passed as a Java VM argument, i.e.
	 * 'cp1:cp2'.
	 *
	 * @param cp - the IPath List
	 * @return a String representation of the IPath list
	 */
	public static String createClasspathString(List<IPath> cp) {
		// These checks run only with assertions enabled; otherwise a null list fails in the loop
		// and an empty list returns an empty string.
		assert cp != null : "IPath list cannot be null";
		assert !cp.isEmpty() : "IPath list cannot be empty";

		StringBuilder cpBuilder = new StringBuilder();
		int i = 0;
		for (IPath path: cp) {
			// The separator goes before every path but the first, so two paths give "a:b" on Unix
			// (";" on Windows) with no trailing separator.
			if (i++ > 0) {
				cpBuilder.append(File.pathSeparator);
			}
			cpBuilder.append(path.toOSString());

		}
		return cpBuilder.toString();
	}

	public static List<IPath> createClasspath(IJavaProject javaProject) throws JavaModelException {
		List<IPath> cp = new ArrayList<IPath>();
		// The root project starts with dependentProject false, so all of its libraries are
		// included, exported or not.
		createClasspathInternal(javaProject, cp, false, new HashSet<IProject>());
		return cp;
	}

	private static void createClasspathInternal(IJavaProject javaProject, List<IPath> cp, boolean dependentProject,
			Set<IProject> processedProjects)
																		throws JavaModelException {
		IProject proj = javaProject.getProject();
		// The project is marked before its entries are visited, so a cycle leading back to it is
		// cut off by the check in the project case.
		processedProjects.add(proj);
		IWorkspaceRoot root = proj.getWorkspace().getRoot();

		// A resolved classpath (ignoring unresolvable entries) has variables and containers
		// already expanded into library and project entries, which is why those two cases below
		// add nothing.
		IClasspathEntry[] classpath = javaProject.getResolvedClasspath(true);
		for (int i = 0; i < classpath.length; i++) {
			IClasspathEntry entry = classpath[i];

			switch (entry.getEntryKind()) {
			case IClasspathEntry.CPE_LIBRARY:
				// libraries of dependent projects are only included when exported
				if (!dependentProject || entry.isExported()) {
					IPath libPath = entry.getPath();
					// A library inside the workspace is mapped to its absolute location; when no
					// workspace resource matches, the path is used as an external file path.
					IResource wsResource = root.findMember(libPath);
					if (wsResource != null) {
						addCPEntry(cp, wsResource.getLocation());
					} else {
						addCPEntry(cp, libPath);
					}
				}
				break;
			case IClasspathEntry.CPE_PROJECT:
				IPath path = entry.getPath();
				// The first segment of a project entry path such as "/Other" is the project name.
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(path.segment(0));
				// Closed or missing projects and already visited ones are skipped; recursion
				// passes true, so only exported libraries of the dependent project are added,
				// while its output folders are always added.
				if (project != null && project.isAccessible() && !processedProjects.contains(project)) {
					createClasspathInternal(JavaCore.create(project), cp, true, processedProjects);
				}
				break;
			case IClasspathEntry.CPE_SOURCE:
				IPath outputLocation = entry.getOutputLocation();
				// A source entry without its own output folder uses the project's default output
				// location.
				if (null == outputLocation) {
					outputLocation = javaProject.getOutputLocation();
				}
				IResource wsResource = root.findMember(outputLocation);
				if (wsResource != null) {
					addCPEntry(cp, wsResource.getLocation());
				} else {
					// When the output folder is not a workspace resource, its location is derived
					// from the workspace root, e.g. root /ws and /proj/bin give /ws/proj/bin.
					addCPEntry(cp, root.getLocation().append(outputLocation.makeRelative()));
				}
				break;
			case IClasspathEntry.CPE_VARIABLE:
				break;
			case IClasspathEntry.CPE_CONTAINER:
				break;
			}
		}
	}

	private static void addCPEntry(List<IPath> cp, IPath entry) {
		// A linear contains check keeps the list free of duplicates and in first-seen order.
		if (!cp.contains(entry)) {
			cp.add(entry);
		}
	}

	/**
	 * Return the ClassPathContainment value for the selected container.
	 *
	 * @param selectedContainer - the IContainer to search for
	 * @return a Pair with the containment value and an IPath to the ClassPath location.
	 */
	public static Pair<JavaUtil.ClassPathContainment, IPath> getContainerClasspathContainment(IContainer selectedContainer) {

		// NONE with a null path is returned for a null container or when it has no source paths.
		Pair<JavaUtil.ClassPathContainment, IPath> containmentPair = new Pair<JavaUtil.ClassPathContainment, IPath>(
				JavaUtil.ClassPathContainment.NONE, null);

		if (selectedContainer != null) {

			// get classpath source paths
			List<IPath> rootPaths = JavaUtil.getFullSourcePaths(selectedContainer);
			if (!rootPaths.isEmpty()) {
				containmentPair = JavaUtil.isOnClasspathTree(selectedContainer, rootPaths);

			}

		}

		return containmentPair;
	}

	public static List<IPath> getPluginClasspath(String bundleId) throws CoreException {
		assert bundleId != null : "Bundle ID cannot be null";
		final Bundle bundle = Platform.getBundle(bundleId);
		// Platform.getBundle returns null for an unknown id; with assertions off that null is
		// passed on.
		assert bundle != null : "Bundle cannot be null: <" + bundleId + ">";
		return getPluginClasspath(bundle);
	}

	public static List<IPath> getPluginClasspath(
		final Bundle bundle) throws CoreException {
		assert bundle != null : "Bundle cannot be null";
		List<IPath> libs = new ArrayList<IPath>();
		try {
			getPluginClasspath(bundle, libs);
		} catch (MalformedURLException mulre) {
			// Every checked failure is wrapped in an ERROR CoreException that keeps the original
			// exception as its cause.
			throw new CoreException(new Status(Status.ERROR,
						"com.bea.workshop.common.util", IStatus.OK, mulre
								.getLocalizedMessage(), mulre));
		} catch (IOException ioe) {
			throw new CoreException(new Status(Status.ERROR,
						"com.bea.workshop.common.util", IStatus.OK, ioe
								.getLocalizedMessage(), ioe));
		} catch (BundleException be) {
			throw new CoreException(new Status(Status.ERROR,
						"com.bea.workshop.common.util", IStatus.OK, be
								.getLocalizedMessage(), be));
		}
		return libs;
    }

	private static void getPluginClasspath(final Bundle bundle,
		final List<IPath> libs) throws MalformedURLException,
		IOException, BundleException {

		// FileLocator.toFileURL yields a local file URL for the bundle root, extracting a packed
		// bundle if needed, so the install path is a real directory.
		URL installURL = FileLocator.toFileURL(bundle.getEntry("/"));
		IPath installPath = new Path(new File(installURL.getPath())
				.getAbsolutePath());

		Dictionary<String, String> headers = bundle.getHeaders();

		String classpath = headers.get(Constants.BUNDLE_CLASSPATH);
		if (classpath != null) {
			ManifestElement[] elements = ManifestElement.parseHeader(
					Constants.BUNDLE_CLASSPATH, classpath);
			for (ManifestElement element : elements) {
				// Each entry is resolved against the install directory, e.g. "lib/a.jar" becomes
				// <install>/lib/a.jar.
				IPath libPath = installPath.append(element.getValue());
				if (!libs.contains(libPath)) {
					libs.add(libPath);
				}
			}
		}

		// follow re-exported required bundles
		String requires = headers.get(Constants.REQUIRE_BUNDLE);
		if (requires != null) {
			ManifestElement[] requiresElements = ManifestElement.parseHeader(
					Constants.REQUIRE_BUNDLE, requires);
			// Only requirements with visibility:=reexport are followed, and the recursion shares
			// the list so duplicates stay out.
			for (ManifestElement element : requiresElements) {
				String visibility = element
						.getDirective(Constants.VISIBILITY_DIRECTIVE);
				if (visibility != null
						&& visibility.equals(Constants.VISIBILITY_REEXPORT)) {
					Bundle depBundle = Platform.getBundle(element.getValue());
					// Required bundles not present in the platform are skipped.
					if (depBundle != null) {
						getPluginClasspath(depBundle, libs);
					}
				}
			}
		}
	}
}
