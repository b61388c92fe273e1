// Stand-in for the GIS server platform: the site's KMZ documents, held in memory by file name.
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.uploads.Item;
import java.util.Map;
import java.util.TreeMap;

public class KmlContentManager {
  private final Map<String, Item> items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, String> documents = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);


  public synchronized Item[] getKmzItems() throws AdminException {
    return items.values().toArray(new Item[0]);
  }

  /** The item of that file name, or null. */
  public synchronized Item getKmzItem(String fileName) throws AdminException {
    return items.get(fileName);
  }

  /** Keeps the KML document as the KMZ item of the item's name. */
  public synchronized void createKmz(String kmlDocument, Item item) throws AdminException {
    if (items.containsKey(item.getItemName())) {
      throw new AdminException("KMZ document '" + item.getItemName() + "' already exists.");
    }
    items.put(item.getItemName(), item);
    documents.put(item.getItemName(), kmlDocument);
  }
}
