// Stand-in for the GIS server platform: the site's KMZ documents: each the KML document zipped, as
// a file in the site's KML server directory; their items are held in memory by file name.
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KmlContentManager {
  private final Map<String, Item> items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public synchronized Item[] getKmzItems() throws AdminException {
    return items.values().toArray(new Item[0]);
  }

  /** The item of that file name, or null. */
  public synchronized Item getKmzItem(String fileName) throws AdminException {
    return items.get(fileName);
  }

  /**
   * Writes the KML document zipped (as doc.kml) to the KMZ file of the item's name in the site's
   * KML directory, and gives the item a new id and that folder as its path.
   */
  public synchronized void createKmz(String kmlDocument, Item item) throws AdminException {
    if (items.containsKey(item.getItemName())) {
      throw new AdminException("KMZ document '" + item.getItemName() + "' already exists.");
    }
    ServerDirectory[] dirs =
        SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.KML);
    if (dirs.length == 0) {
      throw new AdminException("The site has no KML directory.");
    }
    File dir = new File(dirs[0].getDirectoryPath());
    File kmz = new File(dir, item.getItemName());
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
      zip.putNextEntry(new ZipEntry("doc.kml"));
      zip.write(kmlDocument.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new AdminException("Could not write KMZ document " + kmz + ".", e);
    }
    item.setItemID(UUID.randomUUID().toString());
    item.setPathOnServer(dir.getAbsolutePath());
    items.put(item.getItemName(), item);
  }
}
