/*
 * Checks extract7Zip against a small 7z archive written once, before the tests, into a temporary
 * folder; it holds a single file entry data/layer.kml containing <kml/>. One test extracts that
 * entry and compares its suffix and content. The other asks for an absent name and expects
 * ResourceNotFoundException.
 */
package com.esri.arcgis.discovery.admin.rest.uploads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.BeforeClass;
import org.junit.Test;

/** The extraction of a file out of an uploaded 7z item, as ItemServlet asks for it. */
public class UploadUtilTest {
  private static File dir;
  private static File archive;

  @BeforeClass
  public static void writeArchive() throws Exception {
    dir = Files.createTempDirectory("uploads").toFile();
    archive = new File(dir, "item.7z");
    try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
      // The File "x" does not exist and only gives the entry its metadata, so the entry is a file
      // rather than a directory. The second argument sets the name the tests look up.
      SevenZArchiveEntry entry = out.createArchiveEntry(new File(dir, "x"), "data/layer.kml");
      out.putArchiveEntry(entry);
      out.write("<kml/>".getBytes(StandardCharsets.UTF_8));
      out.closeArchiveEntry();
    }
  }

  @Test
  public void extractsTheNamedEntryKeepingItsExtension() throws Exception {
    File file = UploadUtil.extract7Zip(archive.getPath(), dir.getPath(), "data/layer.kml");
    // The suffix check relies on extract7Zip carrying the entry's extension over to its temporary
    // file name.
    assertTrue(file.getName().endsWith(".kml"));
    assertEquals("<kml/>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }

  @Test(expected = ResourceNotFoundException.class)
  public void aMissingEntryIsNotFound() throws Exception {
    // The archive is the same and only the file name differs, so the exception can only come from
    // the name lookup.
    UploadUtil.extract7Zip(archive.getPath(), dir.getPath(), "data/other.kml");
  }
}
