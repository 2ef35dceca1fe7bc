/*
 * Builds class folders and jars for the class-loader tests at test time under target/cl, compiles
 * sources with the system Java compiler, and counts open descriptors on a file. Calls chain: dir
 * makes a fresh folder, compile and files fill it and return it, and jar packs it. read and texts
 * read resources back and close every stream, which the descriptor counts depend on.
 */
package com.bea.workshop.common.util.classloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/** Class folders and jars that the class-loader tests make at test time. */
final class Jars {

  static Path dir(String name) throws IOException {
    // Each call makes a new uniquely named directory starting with name, so tests never share
    // folders; the path is made absolute so later URLs and compiler arguments do not depend on the
    // working directory.
    return Files.createTempDirectory(Files.createDirectories(Path.of("target/cl")), name).toAbsolutePath();
  }

  /** Compiles the sources ("p.A", "package p; public class A {}", ...) into the folder, against the plug-in's classes. */
  static Path compile(Path out, String... namesAndSources) throws IOException {
    Path src = dir("src");
    // Four fixed options plus one source file per name and source pair; with two pairs the array
    // has six slots and the files go in slots 4 and 5.
    String[] args = new String[namesAndSources.length / 2 + 4];
    args[0] = "-d";
    args[1] = out.toString();
    args[2] = "-cp";
    // The plug-in's main and test classes are on the compile classpath so sources can extend types
    // such as CloseableRuntime.
    args[3] = Path.of("target/classes").toAbsolutePath() + File.pathSeparator + Path.of("target/test-classes").toAbsolutePath();
    for (int i = 0; i < namesAndSources.length; i += 2) {
      // "p.A" becomes p/A.java under a fresh source folder, the path the compiler expects for
      // public class A in package p.
      Path file = src.resolve(namesAndSources[i].replace('.', '/') + ".java");
      Files.createDirectories(file.getParent());
      Files.writeString(file, namesAndSources[i + 1]);
      args[4 + i / 2] = file.toString();
    }
    // Null streams leave the compiler's diagnostics on the standard streams; a nonzero exit code
    // becomes an IOException, so a bad source fails the test here rather than at loading.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) throw new IOException("compile failed");
    return out;
  }

  /** Writes the folder's files into the jar, with a manifest Class-Path when one is given. */
  static File jar(File jar, Path folder, String classPath) throws IOException {
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // The manifest version is always written; Class-Path is added only when given.
    if (classPath != null) mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
    jar.getParentFile().mkdirs();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf); Stream<Path> files = Files.walk(folder)) {
      // Casting the method reference to Iterable lets the filtered stream drive a plain for loop,
      // so IOExceptions from reading each file propagate unwrapped.
      for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        // Entry names are relative to the folder and always use forward slashes, for example
        // "r/a.txt"; only regular files get entries, so folders appear only as prefixes of names.
        out.putNextEntry(new JarEntry(folder.relativize(f).toString().replace(File.separatorChar, '/')));
        out.write(Files.readAllBytes(f));
      }
    }
    return jar;
  }

  /** Writes text files into the folder. */
  static Path files(Path folder, String... namesAndTexts) throws IOException {
    for (int i = 0; i < namesAndTexts.length; i += 2) {
      Path f = folder.resolve(namesAndTexts[i]);
      // Parent folders are created so names like "r/a.txt" work.
      Files.createDirectories(f.getParent());
      Files.writeString(f, namesAndTexts[i + 1]);
    }
    return folder;
  }

  /** How many descriptors of this process have the file open. */
  static long openCount(File file) throws IOException {
    String path = file.getAbsolutePath();
    // Each entry of /proc/self/fd is a symbolic link to what that descriptor has open, so this
    // count works only where that Linux process file system exists.
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      return fds.filter(fd -> {
        try {
          // The link target is compared with the absolute path; a descriptor that closes between
          // listing and reading throws and counts as not matching.
          return Files.readSymbolicLink(fd).toString().equals(path);
        } catch (IOException e) {
          return false;
        }
      }).count();
    }
  }

  static String read(java.io.InputStream in) throws IOException {
    try (in) {
      // The stream is closed even when reading fails; bytes are decoded with the platform default
      // charset.
      return new String(in.readAllBytes());
    }
  }

  static List<String> texts(java.util.Enumeration<java.net.URL> urls) throws IOException {
    List<String> result = new java.util.ArrayList<String>();
    while (urls.hasMoreElements()) result.add(read(urls.nextElement().openStream()));
    return result;
  }
}
