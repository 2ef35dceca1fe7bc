package com.bea.workshop.common.util.classloader;

import com.bea.workshop.common.util.jdt.ClasspathUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Object which tracks the timestamps of the jar files in the classpath of a
 * given project, together with a parent classloader. Provides a means to
 * detect changes in the project's classpath jars.
 */
public class ProjectInfo {
	private Map<File, Long> jarLastModified = new HashMap<File, Long>();
	/**
	 * Held weakly so a ProjectInfo does not keep the classloader alive. Once it is collected,
	 * get() returns null and it compares as "no parent".
	 */
	private WeakReference<ClassLoader> parent;

	public interface JarFilter {
		// returns true if the jar file should be included
		boolean test(File f);
	}

	public ProjectInfo(IJavaProject project, ClassLoader parent)
			throws JavaModelException {
		this(project, parent, null);
	}

	public ProjectInfo(IJavaProject project, ClassLoader parent,
			JarFilter filter) throws JavaModelException {
		List<IPath> cp = ClasspathUtil.createClasspath(project);
		for (IPath path : cp) {
			File f = path.toFile();
			// Only existing regular files are tracked. Directories and missing entries are
			// skipped, and a null filter accepts every file.
			if (f.isFile() && (filter == null || filter.test(f))) {
				// Timestamps are taken once, so a jar touched later makes a new ProjectInfo
				// unequal to this one.
				jarLastModified.put(f, f.lastModified());
			}
		}

		this.parent = new WeakReference<ClassLoader>(parent);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ProjectInfo)) {
			return false;
		}
		ProjectInfo pj = (ProjectInfo) other;

		// first check parents
		ClassLoader parentCL = parent.get();
		ClassLoader otherParentCL = pj.parent.get();
		// True when exactly one of the two parents is null.
		if (parentCL == null ^ otherParentCL == null) {
			// one has a parent and one doesn't
			return false;
		}
		if (parentCL != null && !parentCL.equals(otherParentCL)) {
			// both have a parent; but one of them is different than the other
			return false;
		}

		// then check number and contents of jars
		if (jarLastModified.size() != pj.jarLastModified.size()) {
			return false;
		}
		for (Map.Entry<File, Long> entry : jarLastModified.entrySet()) {
			File key = entry.getKey();
			Long pjValue = pj.jarLastModified.get(key);
			// With equal sizes, every key mapping to the same timestamp means the maps are equal.
			if (pjValue != null && pjValue.equals(entry.getValue())) {
				continue;
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (Map.Entry<File, Long> entry : jarLastModified.entrySet()) {
			// A sum does not depend on iteration order, so equal maps give equal hashes.
			hash += entry.getKey().hashCode() + entry.getValue().hashCode();
		}

		ClassLoader parentCL = parent.get();
		if (parentCL != null) {
			hash += parentCL.hashCode();
		}

		return hash;
	}

	public Set<File> getJarFiles() {
		// This is the live key set of the map, not a copy.
		return jarLastModified.keySet();
	}

}
