/*
 * Boots one embedded Equinox framework, installs every bundle found on the JVM class path, and
 * returns the host bundle of the test fragment; test classes are then loaded through that host so
 * they resolve against the bundle's classes. load starts the framework lazily under a lock and
 * caches either the host or the first failure. start sets the framework properties, installs the
 * bundles by reference, adds a stub for one required bundle, and starts every bundle that is not a
 * fragment.
 */
package com.bea.workshop.common.util.osgitest;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.*;

/**
 * Starts one Equinox per JVM from the class path; test classes are then loaded through the plug-in's bundle.
 * As a program (the README's run command) it starts the host and runs the main method of the class named by
 * its argument inside it.
 */
public final class Equinox {
  private static Bundle host;
  private static Exception failure;  // a failed start fails every test class the same way

  /**
   * Synchronized so that concurrent callers start the framework at most once. After the first
   * attempt, every call either rethrows the same stored exception or loads the class through the
   * host, and a failed start is never retried.
   */
  public static synchronized Class<?> load(String className) throws Exception {
    if (host == null && failure == null) try { host = start(); } catch (Exception e) { failure = e; }
    if (failure != null) throw failure;
    return host.loadClass(className);
  }

  public static void main(String[] args) throws Exception {
    try {
      // Invokes the static main of the named class with an empty argument array; the framework is
      // shut down even if that call throws.
      load(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    } finally {
      EclipseStarter.shutdown();
    }
  }

  private static Bundle start() throws Exception {
    // Each start gets a fresh temporary directory, so configuration and workspace data from
    // earlier runs never carry over.
    Path tmp = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "equinox");  // cwd = ${basedir}
    Map<String, String> p = new HashMap<>();
    p.put("osgi.configuration.area", tmp.resolve("configuration").toString());
    p.put("osgi.instance.area", tmp.resolve("workspace").toString());  // ResourcesPlugin's workspace
    p.put("osgi.parentClassloader", "app");                             // boot-delegated packages come from surefire's class path
    p.put("org.osgi.framework.bootdelegation",                          // "a.*" does not match "a" itself
        "org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*," + Equinox.class.getPackageName());
    p.put("eclipse.consoleLog", "true");
    p.put("osgi.debug", Paths.get("src/test/resources/debug.options").toAbsolutePath().toString());  // LoggingService's options
    EclipseStarter.setInitialProperties(p);
    BundleContext ctx = EclipseStarter.startup(new String[0], null);
    // Stops the framework when the JVM exits, for runs that never reach the shutdown call in main.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try { EclipseStarter.shutdown(); } catch (Exception e) { e.printStackTrace(); }
    }));

    List<Bundle> bundles = new ArrayList<>();
    String hostName = null;
    // Installs every class-path entry whose manifest has a Bundle-SymbolicName, except the
    // framework jar itself. The split drops directives after a semicolon, and a reference:
    // location uses the jar or directory in place.
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      File f = new File(entry);
      Attributes m = manifest(f);
      String bsn = m == null ? null : m.getValue(Constants.BUNDLE_SYMBOLICNAME);
      if (bsn == null || bsn.split(";")[0].trim().equals(ctx.getBundle(0).getSymbolicName())) continue;  // not the framework jar
      // The fragment's Fragment-Host names the bundle that test classes are loaded through; if
      // several fragments are present, the last one read wins.
      if (m.getValue(Constants.FRAGMENT_HOST) != null) hostName = m.getValue(Constants.FRAGMENT_HOST).split(";")[0].trim();
      bundles.add(ctx.installBundle("reference:" + f.toURI()));
    }
    bundles.add(stub(ctx, "org.apache.ant", "1.10.14"));  // required by org.eclipse.jdt.apt.core; not on Maven Central

    Bundle found = null;
    for (Bundle b : bundles) {
      // Fragments are skipped because they cannot be started; they attach to their host when it
      // resolves.
      if (b.getHeaders().get(Constants.FRAGMENT_HOST) != null) continue;
      b.start(Bundle.START_ACTIVATION_POLICY);  // lazy ones (most, and the host) activate on first class load; felix.scr now
      if (b.getSymbolicName().equals(hostName)) found = b;
    }
    // Reached when no fragment named a host, or when the named host was not among the installed
    // bundles.
    if (found == null) throw new IllegalStateException("no host bundle for the test fragment " + hostName);
    return found;
  }

  /**
   * Returns the main attributes of a jar's manifest or of META-INF/MANIFEST.MF in an exploded
   * directory, or null when there is none, so the entry is skipped.
   */
  private static Attributes manifest(File f) throws IOException {
    if (f.isFile()) try (JarFile j = new JarFile(f)) { return j.getManifest() == null ? null : j.getManifest().getMainAttributes(); }
    File mf = new File(f, "META-INF/MANIFEST.MF");
    if (!mf.isFile()) return null;
    try (InputStream in = new FileInputStream(mf)) { return new Manifest(in).getMainAttributes(); }
  }

  /** An empty bundle that only satisfies a Require-Bundle. */
  private static Bundle stub(BundleContext ctx, String bsn, String version) throws Exception {
    // Every header line ends with a newline because the Manifest parser drops a final line that
    // has no line end.
    String mf = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + bsn + "\nBundle-Version: " + version + "\n";
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    // Closing the stream straight away yields a jar that holds only the manifest.
    new JarOutputStream(jar, new Manifest(new ByteArrayInputStream(mf.getBytes()))).close();
    // The stub: location only has to be unique, since the bundle's content comes from the stream.
    return ctx.installBundle("stub:" + bsn, new ByteArrayInputStream(jar.toByteArray()));
  }
}
