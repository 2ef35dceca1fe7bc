/*
 * Checks ZipFileExtractor on zips built in target at test time. Entries must land at the project
 * root or under a given subfolder, missing parent folders included. Existing files must be kept
 * unless overwrite is asked for, and the file filter must skip entries. Names that climb out with
 * ".." must be refused, and so must a missing zip, already when the extractor is built.
 */
package com.bea.workshop.common.util.fileio;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.Projects;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class ZipFileExtractorTest {

  /**
   * Takes name and text pairs; a name ending in "/" with empty text makes a directory entry, and
   * texts are written as UTF-8.
   */
  private static File zip(String... namesAndTexts) throws IOException {
    File zip = File.createTempFile("extract", ".zip", new File("target"));
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        out.putNextEntry(new ZipEntry(namesAndTexts[i]));
        out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return zip;
  }

  private static String text(IFile file) throws Exception {
    // Reads through the file's location on disk, so the check sees what was actually written,
    // decoded as UTF-8.
    return Files.readString(file.getLocation().toFile().toPath());
  }

  @Test
  public void extractsTopLevelAndNestedEntries() throws Exception {
    // "a/b/c.txt" has no entry for "a/b", so the extractor must create that folder itself.
    File zip = zip("a/", "", "top.txt", "top", "a/b/c.txt", "c");
    IProject p = Projects.project("unzip");
    new ZipFileExtractor(p, zip.toURI()).extractAllFiles();
    assertEquals("top", text(p.getFile("top.txt")));
    assertEquals("c", text(p.getFile("a/b/c.txt")));
    // The third argument places everything under "lib" inside the project.
    new ZipFileExtractor(p, zip.toURI(), new Path("lib")).extractAllFiles();
    assertEquals("top", text(p.getFile("lib/top.txt")));
    assertEquals("c", text(p.getFile("lib/a/b/c.txt")));
  }

  @Test
  public void existingFilesAreKeptUnlessOverriddenAndTheFilterIsHonoured() throws Exception {
    IProject p = Projects.project("unzip2");
    Projects.file(p, "top.txt", "old");
    File zip = zip("top.txt", "new", "skip.txt", "s");
    ZipFileExtractor extractor = new ZipFileExtractor(p, zip.toURI());
    // The filter gets a File whose name matches the entry's last segment; "skip.txt" is rejected.
    extractor.setFileFilter(f -> !f.getName().equals("skip.txt"));
    extractor.extractAllFiles();
    // Without the overwrite flag an existing file keeps its old contents.
    assertEquals("old", text(p.getFile("top.txt")));
    assertFalse(p.getFile("skip.txt").exists());
    extractor.extractAllFiles(true);
    assertEquals("new", text(p.getFile("top.txt")));
  }

  @Test
  public void parentSegmentsAndMissingFilesAreRefused() throws Exception {
    IProject p = Projects.project("unzip3");
    try {
      // The entry name climbs above the project through "..", and extraction must stop with an
      // IOException.
      new ZipFileExtractor(p, zip("a/../../evil.txt", "x").toURI()).extractAllFiles();
      fail();
    } catch (IOException expected) {
    }
    try {
      // The constructor itself throws for a zip that does not exist.
      new ZipFileExtractor(p, new File("target/missing.zip").toURI());
      fail();
    } catch (IOException expected) {
    }
  }
}
