// Stand-in for the GIS server platform: an item of the dataspace (a folder, database or data store
// registered with the site), kept as the JSON object it was given, with its children when listed.
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataItem {
  /** Type of an enterprise database item. */
  public static final String EGDB_TYPE = "egdb";
  /** Provider of the database items that the site's own data store holds. */
  public static final String DATA_STORE_PROVIDER = "DataStore";

  private final JSONObject json;
  private List<DataItem> children = new ArrayList<>();

  private DataItem(JSONObject json) {
    this.json = json;
  }

  /** The item of a JSON object with at least a path (starting with /) and a type. */
  public static DataItem fromJson(JSONObject o) throws Exception {
    String path = o.optString("path");
    if (!path.startsWith("/") || o.optString("type").isEmpty()) {
      throw new Exception("A data item needs a path that starts with '/' and a type.");
    }
    JSONObject copy = new JSONObject(o.toString());
    copy.put("path", path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
    if (copy.optJSONObject("info") == null) {
      copy.put("info", new JSONObject());
    }
    return new DataItem(copy);
  }

  /**
   * Another item on this item's JSON, with children of its own: what the item holds is shared, so
   * commands on its machines are kept, but children set on it stay with it.
   */
  DataItem handle() {
    return new DataItem(json);
  }

  /** A level above registered items (such as /fileShares): a folder that is not registered. */
  static DataItem level(String path) {
    return new DataItem(
        new JSONObject().put("path", path).put("type", "folder").put("info", new JSONObject()));
  }

  public String getPath() {
    return json.getString("path");
  }

  public String getType() {
    return json.getString("type");
  }

  String getId() {
    return json.optString("id", null);
  }

  void setId(String id) {
    json.put("id", id);
  }

  public String getProvider() {
    return json.optString("provider", null);
  }

  public JSONObject getInfo() {
    return json.getJSONObject("info");
  }

  /** Whether the site manages the item (its info says isManaged). */
  boolean isManaged() {
    return getInfo().optBoolean("isManaged");
  }

  /** The path of the folder the item is in; "/" for a root item. */
  String getParentPath() {
    String p = getPath();
    int at = p.lastIndexOf('/');
    return at <= 0 ? "/" : p.substring(0, at);
  }

  public void setChildren(List<DataItem> children) {
    this.children = children;
  }

  public JSONObject toJson() {
    JSONObject o = new JSONObject(json.toString());
    if (!children.isEmpty()) {
      JSONArray a = new JSONArray();
      for (DataItem c : children) {
        a.put(c.toJson());
      }
      o.put("children", a);
    }
    return o;
  }

  public static JSONObject toItemsJson(Collection<DataItem> items) {
    JSONArray a = new JSONArray();
    for (DataItem i : items) {
      a.put(i.toJson());
    }
    return new JSONObject().put("items", a);
  }
}
