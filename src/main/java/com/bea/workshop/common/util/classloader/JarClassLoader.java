package com.bea.workshop.common.util.classloader;

import com.bea.workshop.common.util.classloader.jarnocache.JarProtocolHandlerWithoutLeak;
import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * This class loader allows the dynamic loading of any JAR and
 * class file from a given list of disk files (JARs or directories), including
 * JARs referenced by their manifest class path. The parent {@link ClassLoader}
 * is consulted first.
 *
 */
public class JarClassLoader extends ClassLoader {
  
  /**
   * Constructor for a class loader with no parents
   * 
   * @param files the list of files to search for classes. These can be directories as well as
   * jars. A deparate list of jars will be calculated taking into account the manifest classpath
   * of any jar passing the list to the constructor.
   */
  public JarClassLoader(List<File> files) {
    this(files, null);
  }

  /**
   * Constructor 
   * 
   * @param files the list of files to search for classes. These can be directories as well as
   * jars. A deparate list of jars will be calculated taking into account the manifest classpath
   * of any jar passing the list to the constructor.
   * @param parent the class loader used if this class loader does not contain the desired class
   */
  public JarClassLoader(List<File> files, ClassLoader parent) {
    super(parent);
    // Copied into an insertion-ordered set, so search order follows the list and a repeated file
    // is searched once.
    _files = new LinkedHashSet<File>(files);
  }
  
  /**
   * Opens access to the resources included in this class loader. Must be called before
   * any resource can be loaded.  
   */
  public synchronized void open() {
    if (_open) {
      return;
    }
    
    _openFiles = new ArrayList<ClassPathEntry>(_files.size());
    for (File f : _files) {
      // Each file's manifest Class-Path jars are appended right after it. The search order is
      // therefore the file, its manifest references, then the next file.
      final ClassPathEntry cpEntry = new ClassPathEntry(f);
      cpEntry.open();
      _openFiles.add(cpEntry);
      _recursiveGetManifestJars(cpEntry, _openFiles, true);
    }
    _open = true;
    // A fresh stream list is made on each open; close sets it to null.
    _openStreams = new LinkedList<JarCLInputStream>();
  }
  
  /**
   * Closes access to the underlying jar resources. Once this class loader is closed
   * no resources can be accessed
   */
  public synchronized void close() {
    if (!_open) {
      return;
    }
    // Cleared before the streams are closed, so closeInputStream, which each stream's close calls
    // back, skips removing from the list being iterated.
    _open = false;
    for (JarCLInputStream st : _openStreams) {
      try {
        st.close();
      } catch (IOException ioe) {
        LoggingService.logException(CommonUtilPlugin.getPlugin(), ioe, "Failed to close stream");
      }
    }
    _openStreams = null;
    // After close, any later lookup reopens the entries lazily.
    for (ClassPathEntry cpEntry : _openFiles) {
      cpEntry.close();
    }
    _openFiles = null;
  }
  
  /**
   * @return a list of all the jar files that are reachable through this class loader
   */
  public Collection<File> getReachableJarFiles() {
    // Only the files given to the constructor; jars found through manifests are not included.
    return _files;
  }

  /**
   * @return a list of all the jar files that are reachable through this class loader
   */
  public Collection<File> getFiles() {
    return Collections.unmodifiableCollection(_files);
  }
  
  private synchronized void closeInputStream(JarCLInputStream in) {
    // After close the list is null, so nothing is removed.
    if (_open) {
      _openStreams.remove(in);
    }
  }
  
  //-------- internal code ----------//
  
  /**
   * Load a class data and return a class.
   */
  protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
    // The loader opens on first use if it is not already open.
    if (!_open) {
      open();
    }
    
    final byte[] b = loadClassData(name);
    if (b == null) {
      throw new ClassNotFoundException("Could not find class " + name);
    } 
    
    final Class<?> clazz = defineClass(name, b, 0, b.length);

    // Specify the package of the defined class
    final String pkgName = getPackageName(name);
    // Classes in the default package get no Package. An existing package, here or in a parent, is
    // reused, because definePackage throws IllegalArgumentException for a name already defined.
    if (pkgName != null) {
      final Package pkg = getPackage(pkgName);
      if (pkg == null) {  // ensure that we haven't already defined the package
        definePackage(pkgName, null, null, null, null, null, null, null);
      }
    }
    
    return clazz;
  }
  
  /**
   * Utility method to extract the package name from a fully qualified (canonical) classname
   * 
   * @param fullyQualifiedName String
   * 
   * @return String or <code>null</code> if a package could not be computed
   */
  private String getPackageName(String fullyQualifiedName) {
    // Example: a.b.C$D gives a.b; C gives null.
    final int index = fullyQualifiedName.lastIndexOf('.');
    if (index != -1) {
      return fullyQualifiedName.substring(0, index);
    }
    return null;
  }

  /**
   * Loads the class, retrieves the data as byte array,
   * and returns it
   */
  private byte[] loadClassData(String name) {
    // load the class data from the connection
    name = name.replace('.', '/');
    // Example: a.b.C becomes a/b/C.class.
    name += ".class";
    // This stream is not registered in _openStreams; it is closed in the finally block below.
    InputStream input = getResourceAsStreamInternal(name);
    if (input == null) {
      return null;
    } else {
        try {
          final ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int len;
          final byte[] buf = new byte[1024];
          while ((len = input.read(buf)) > 0) {
            baos.write(buf, 0, len);
          }
          baos.close();
          return baos.toByteArray();
        } catch (IOException ioe) {
          // A read failure becomes null, which findClass reports as ClassNotFoundException.
          return null;
        } finally {
          try { 
            input.close();
          } catch (IOException ioe) {
          }
        }
    }
  }
  
  private synchronized InputStream getResourceAsStreamInternal(String name) {
    InputStream input = null;
    // The parent is asked before the local entries, and the first entry holding the name wins.
    if (getParent() != null) {
      input = getParent().getResourceAsStream(name);
    }
    if (input != null) {
      return input;
    }
    if (!_open) {
      open();
    }
    for (ClassPathEntry file : _openFiles) { //Searching for the class in the jars
      final InputStream inStream = file.getResourceAsStream(name);
      if (inStream != null) {
        return inStream;
      }
    }
    return null;    
  }
  
  @Override
  public synchronized InputStream getResourceAsStream(String name) {
    InputStream is = getResourceAsStreamInternal(name);
    if (is != null) {
      // The wrapper is tracked so that close() can shut every stream still handed out.
      final JarCLInputStream result = new JarCLInputStream(is);
      // A stream from the parent returns before any open, and after close the list is null.
      // Opening here ensures the list exists.
      if (!_open) {
        open();
      }
      _openStreams.add(result);
      return result;
    }
    return null;
  }
  
  @Override
  protected synchronized URL findResource(String name) {
    URL url;

    URL parentURL = null;
    if (getParent() != null) {
      parentURL = getParent().getResource(name);
    }
    if (parentURL != null) {
      return parentURL;
    }
    if (!_open) {
      open();
    }
    for (ClassPathEntry f : _openFiles) {
      if ((url = f.findResource(name)) != null) {
        return url;
      }
    }
    return null;
  }

  @Override
  protected synchronized Enumeration<URL>  findResources(String name) throws IOException {
    if (!_open) {
      open();
    }
    final Vector<URL> urls = new Vector<URL>();
    // Only local entries are listed; ClassLoader.getResources adds the parent's results itself.
    for (ClassPathEntry file : _openFiles) {
      URL url = file.findResource(name);
      if (url != null) {
        urls.add(url);
      }
    }
    return urls.elements();
  }
  
  private class JarCLInputStream extends InputStream {

    public JarCLInputStream(InputStream origInput) {
      _input = origInput;
    }
    
    @Override
    public void close() throws IOException
    {
      // A second close is ignored. _closed is set only after the wrapped stream closes cleanly,
      // but the stream is always untracked.
      if (_closed) return;
      try {
        super.close();
        if (_input != null) {
          _input.close();
        }
        _closed = true;
      } finally {
        closeInputStream(this);
      }
    }

    @Override
    public int read() throws IOException
    {
      return _input.read();
    }

    @Override
    public int available() throws IOException
    {
      return _input.available();
    }

    @Override
    public synchronized void mark(int readlimit)
    {
      _input.mark(readlimit);
    }

    @Override
    public boolean markSupported()
    {
      return _input.markSupported();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
      return _input.read(b, off, len);
    }

    @Override
    public int read(byte[] b) throws IOException 
    {
      return _input.read(b);
    }

    @Override
    public synchronized void reset() throws IOException
    {
      _input.reset();
    }

    @Override
    public long skip(long n) throws IOException {
      return _input.skip(n);
    }
    
    private final InputStream _input;
    private boolean _closed = false;
  }
  
  /**
   * Class that encapsulates a class path entry, which might be a directory or a jar.
   * If we are given a jar, the jar file is opened on demand and released on close.
   */
  private class ClassPathEntry {

    public ClassPathEntry(File file) {
      _file = file;
    }

    public JarFile getJarFile() {
      return _jarfile;
    }
    
    public File getFile() {
      return _file;
    }
    
    public void open() {
      if (_open) {
        return;
      }
      // _open is set before the jar is opened and reset on failure, so a later call retries. Until
      // then the entry finds no resources.
      _open = true;
      if (isJarFile(_file)) {
        try {
          _jarfile = new JarFile(_file);
        } catch (IOException ioe) {
          LoggingService.logException(CommonUtilPlugin.getPlugin(), ioe, "Unable to create JarFile for file: " + _file);
          _open = false;
        }
      } 
    }
    
    public void close() {
      if (!_open) {
        return;
      }
      _open = false;
      try {
        if (_jarfile!=null) {
          _jarfile.close();
        }
        _jarfile = null; // force GC
      } catch (IOException ioe) {
        LoggingService.logException(CommonUtilPlugin.getPlugin(), ioe, "Failed to close jar: " + _jarfile);
      }
    }

    /**
     * True only when a JarFile is open. It opens the entry first, so calling it also opens nested
     * manifest entries.
     */
    public boolean isJarFile() {
      if (!_open) {
        open();
      } 
      return _jarfile != null;
    }

    @Override
    public boolean equals(Object o) {
      // Entries are equal when their files are equal. The manifest walk relies on this to skip
      // duplicates and break cycles.
      final File f = ((ClassPathEntry)o)._file;
      if (f==null && _file==null) {
        return true;
      } else if (f!=null && _file!=null) {
        return _file.equals(f);
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      if (_file==null) {
        return 0;
      } else {
        return _file.hashCode();
      }
    }

    private boolean isJarFile(File file) {
      try {
        if (file == null || file.isDirectory()) {
          return false;
        }
        // Any name ending in jar counts, with or without a dot before it.
        if (!file.getName().endsWith("jar")) {
          return false;
        }
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    public URL findResource(String name) {
      if (!_open) {
        open();
      }
      
      try {
        if (_jarfile != null) {
          final ZipEntry entry = _jarfile.getEntry(name);
          if (entry != null) {
            String fileUrl = _file.toURI().toURL().toExternalForm();
            // Example: entry x/Y.class in /lib/a.jar gives a jar URL with file part
            // file:/lib/a.jar!/x/Y.class.
            return new URL("jar", "", -1, fileUrl+"!/"+name, new JarProtocolHandlerWithoutLeak());
          }
          else {
            return null;
          }
        } else if (_file == null) {
          return null;
        }
        // A directory entry resolves the name as a relative path below it.
        final File file = new File(_file, name);
        if (!file.exists()) {
          return null;
        }
        return file.toURI().toURL();
      } catch (MalformedURLException e) {
        return null;
      }
    }

    public synchronized InputStream getResourceAsStream(String name) {
      if (!_open) {
        open();
      }
      if (_jarfile != null) {
        try {
          final ZipEntry entry = _jarfile.getEntry(name);
          if (entry == null) {
            return null;
          }
          // The returned stream reads from the open JarFile and stops working once this entry is
          // closed.
          return _jarfile.getInputStream(entry);
        } catch (IOException ioe) {
          LoggingService.logException(CommonUtilPlugin.getPlugin(), ioe, "Unable to get entry from jar: " + _jarfile);
        }
      } else if (_file != null) {
        try {
          final File file = new File(_file, name);
          if (!file.exists()) {
            return null;
          }
          return new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException fnfe) {
        }
      }
      return null;
    }

    private JarFile _jarfile;
    private final File _file;
    private boolean _open = false;
  }
  
  private void _recursiveGetManifestJars(ClassPathEntry classPathEntry, List<ClassPathEntry> entries, boolean openJars) { 
    if (!classPathEntry.isJarFile()) {
      return;
    }

    JarFile jar = null;
    try {
      jar = classPathEntry.getJarFile();
      final Manifest mf = jar.getManifest();
      if (mf == null) return;
      final String classpath = mf.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
      if (classpath == null) return;
      // Manifest class path entries are relative to the directory of the referencing jar
      final File parent = classPathEntry.getFile().getParentFile();
      // Class-Path is split on single spaces, and empty tokens from repeated spaces are skipped.
      // Example: /lib/a.jar listing "b.jar sub/c.jar" adds /lib/b.jar and /lib/sub/c.jar; missing
      // files are skipped.
      final String[] rgPaths = classpath.split(" ");
      for (String path : rgPaths) {
        if (path.length() == 0) continue;
        // Normalised, so "sub/../main.jar" is the same entry as "main.jar".
        final File file = new File(parent, path).toPath().normalize().toFile();
        if (file.exists()) {
          final ClassPathEntry cpEntry = new ClassPathEntry(file);
          // Entries already listed are skipped, which stops manifest cycles.
          if (entries.contains(cpEntry)) {
            continue;
          }
          if (openJars) {
            cpEntry.open();
          }
          entries.add(cpEntry);
          // Nested entries are opened anyway by isJarFile at the start of the recursive call.
          _recursiveGetManifestJars(cpEntry, entries);
        }
      }
    } catch (IOException ioe) {
      LoggingService.logException(CommonUtilPlugin.getPlugin(), ioe, "Unable to read the manifest of jar: " + classPathEntry.getFile());
    }
  }

  private void _recursiveGetManifestJars(ClassPathEntry classPathEntry, List<ClassPathEntry> entries) {
    _recursiveGetManifestJars(classPathEntry, entries, false);
  }
  
  private List<ClassPathEntry> _openFiles;
  private final LinkedHashSet<File> _files;
  private List<JarCLInputStream> _openStreams = new LinkedList<JarCLInputStream>();
  private boolean _open = false;

  /**
   * Close a class loaders traversing through all its parents
   * @param loader the class loader to close
   */
  public static final void close(ClassLoader loader) {
    if (loader != null) {
      if (loader instanceof JarClassLoader) {
        ((JarClassLoader)loader).close();
        // Stops at a null parent and at a loader that names itself as its parent.
        if (loader.getParent() != null && loader.getParent() != loader) {
          close(loader.getParent());
        }
      }
      else if (loader instanceof MultiParentClassLoader) {
        // Every parent is closed. A JarClassLoader reached twice is closed twice, which its close
        // ignores.
        final ClassLoader[] parents = ((MultiParentClassLoader)loader).getAllParents();
        if (parents != null) {
          for (ClassLoader parent : parents) {
            close(parent);
          }
        }
      } else if (loader.getParent() != null && loader.getParent() != loader) {
        close(loader.getParent());
      }
    }
  }

}
