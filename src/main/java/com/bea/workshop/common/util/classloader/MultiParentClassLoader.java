package com.bea.workshop.common.util.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A ClassLoader implementation which uses multiple parent ClassLoaders.
 * Classes and resources are looked up in each parent in turn; the first
 * parent that finds them wins.
 */
public final class MultiParentClassLoader extends ClassLoader {
	private final List<ClassLoader> _parents;

	/**
	 * Construct a new MultiParentClassLoader with all parent classloaders.
	 * 
	 * @param parents
	 *            the parents
	 */
	public MultiParentClassLoader(ClassLoader... parents) {
		// No parent is passed to super here, so the system class loader is consulted by
		// loadClass() before findClass() walks these parents.
		_parents = new ArrayList<ClassLoader>(parents.length);
		for (int i = 0; i < parents.length; i++) {
			// A null parent (the bootstrap loader, e.g. of a JDK adapter type) is covered by the
			// system class loader already, and is skipped as in the one-parent constructor.
			if (parents[i] != null) {
				_parents.add(parents[i]);
			}
		}
	}

	/**
	 * Construct a new MultiParentClassLoader with the specified parent. This
	 * classloader will be added to the list of classloaders returned by
	 * getAllParents()
	 * 
	 */
	public MultiParentClassLoader(ClassLoader parent) {
		// This parent is both the delegation parent and the only list entry, so findClass() asks
		// it again after loadClass() has.
		super(parent);
		_parents = new ArrayList<ClassLoader>();
		if (parent != null) {
			_parents.add(parent);
		}
	}

	public ClassLoader[] getAllParents() {
		// Callers get a copy; changing the array does not change the parents.
		return _parents.toArray(new ClassLoader[_parents.size()]);
	}

	@Override
	public URL findResource(String name) {
		for (ClassLoader p : _parents) {
			URL resource = p.getResource(name);
			if (resource != null) {
				return resource;
			}
		}
		return null;
	}

	@Override
	public Enumeration<URL> findResources(String name) throws IOException {
		// Results from all parents are concatenated in parent order, and duplicates are kept.
		List<URL> resources = new ArrayList<URL>();
		for (ClassLoader p : _parents) {
			Enumeration<URL> rsrcs = p.getResources(name);
			while (rsrcs.hasMoreElements()) {
				resources.add(rsrcs.nextElement());
			}
		}

		return Collections.enumeration(resources);
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		for (ClassLoader p : _parents) {
			try {
				// Only ClassNotFoundException moves on to the next parent; any other error
				// propagates at once.
				return p.loadClass(name);
			} catch (ClassNotFoundException cnfe) {
				// do nothing - continue to the next classloader
			}
		}

		throw new ClassNotFoundException(name);
	}
}
