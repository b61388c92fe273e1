// Stand-in for the GIS server platform: uploaded items, each a folder named by its id in the
// "uploads" folder of the home folder; parts go into its "parts" folder and are joined into one
// file on commit.
package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

public class UploadsManager {
  private static final String PARTS = "parts";

  private File itemDir(String itemID) {
    return new File(new File(SiteManager.getHomeDir(), "uploads"), itemID);
  }

  /** The item of that id; its name is the committed file in its folder (null before commit). */
  public synchronized Item getItem(String itemID) throws AdminException {
    File dir = itemDir(itemID);
    if (!dir.isDirectory()) {
      throw new AdminException("Uploaded item '" + itemID + "' does not exist.");
    }
    String name = null;
    for (File f : dir.listFiles()) {
      if (f.isFile()) {
        name = f.getName();
      }
    }
    return new Item(itemID, name, dir.getAbsolutePath());
  }

  public String getItemDirectory(Item item) {
    return item.getPathOnServer();
  }

  /** Stores one part of an item; the first part makes the item. */
  public synchronized void uploadPart(String itemID, String partNo, InputStream in)
      throws AdminException {
    File parts = new File(itemDir(itemID), PARTS);
    parts.mkdirs();
    try (OutputStream out = new FileOutputStream(new File(parts, partNo))) {
      in.transferTo(out);
    } catch (IOException e) {
      throw new AdminException("Could not store part " + partNo + " of item '" + itemID + "'.", e);
    }
  }

  /** The part numbers uploaded so far, in order. */
  public synchronized String[] listItemParts(String itemID) throws AdminException {
    getItem(itemID);
    String[] parts = new File(itemDir(itemID), PARTS).list();
    if (parts == null) {
      return new String[0];
    }
    Arrays.sort(parts, Comparator.comparingInt(Integer::parseInt));
    return parts;
  }

  /**
   * Joins the given parts (all of them when null or empty) into the item's file, named
   * fileName or, when null, after the item id; the parts are removed.
   */
  public synchronized void commitItem(String itemID, String[] parts, String fileName)
      throws AdminException {
    if (parts == null || parts.length == 0) {
      parts = listItemParts(itemID);
    }
    File dir = itemDir(itemID);
    File partsDir = new File(dir, PARTS);
    File target = new File(dir, fileName == null ? itemID : fileName);
    try (OutputStream out = new FileOutputStream(target)) {
      for (String p : parts) {
        try (InputStream in = new FileInputStream(new File(partsDir, p))) {
          in.transferTo(out);
        }
      }
    } catch (IOException e) {
      throw new AdminException("Could not commit item '" + itemID + "'.", e);
    }
    delete(partsDir);
  }

  public synchronized void deleteItem(String itemID) throws AdminException {
    getItem(itemID);
    delete(itemDir(itemID));
  }

  private static void delete(File dir) throws AdminException {
    try (Stream<Path> s = Files.walk(dir.toPath())) {
      for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
        Files.delete(p);
      }
    } catch (IOException e) {
      throw new AdminException("Could not delete " + dir + ".", e);
    }
  }
}
