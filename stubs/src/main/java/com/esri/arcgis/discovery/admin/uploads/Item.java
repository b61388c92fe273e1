// Stand-in for the GIS server platform: an uploaded item, a file in a folder of its own, or a KMZ
// document, a file in the site's KML folder.
package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class Item {
  private String itemID;
  private String itemName;
  private String description;
  private String pathOnServer;

  public Item() {
  }

  Item(String itemID, String itemName, String pathOnServer) {
    this.itemID = itemID;
    this.itemName = itemName;
    this.pathOnServer = pathOnServer;
  }

  public String getItemID() {
    return itemID;
  }

  public void setItemID(String itemID) {
    this.itemID = itemID;
  }

  public String getItemName() {
    return itemName;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /** The folder that holds the item's file. */
  public String getPathOnServer() {
    return pathOnServer;
  }

  public void setPathOnServer(String pathOnServer) {
    this.pathOnServer = pathOnServer;
  }

  public static JSONObject toJSON(Item item) {
    return new JSONObject().put("itemID", item.itemID).put("itemName", item.itemName)
        .put("description", item.description).put("pathOnServer", item.pathOnServer);
  }

  public static JSONObject toJSON(Item[] items) {
    JSONArray a = new JSONArray();
    for (Item i : items) {
      a.put(toJSON(i));
    }
    return new JSONObject().put("items", a);
  }
}
