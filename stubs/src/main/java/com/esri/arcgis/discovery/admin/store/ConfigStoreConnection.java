// Stand-in for the GIS server platform: how the site reaches its configuration store.
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.json.JSONObject;

public class ConfigStoreConnection {
  private final ConfigStoreType type;
  private String connectionString;
  private String status;

  public ConfigStoreConnection(ConfigStoreType type) {
    this.type = type;
  }

  public String getConnectionString() {
    return connectionString;
  }

  public void setConnectionString(String connectionString) {
    this.connectionString = connectionString;
  }

  public String getStatus() {
    return status;
  }

  /** The connection as JSON; an empty object when there is none. */
  public static JSONObject toJSON(ConfigStoreConnection conn) {
    JSONObject json = new JSONObject();
    if (conn != null) {
      json.put("type", conn.type.name());
      json.putOpt("connectionString", conn.connectionString);
      json.putOpt("status", conn.status);
    }
    return json;
  }

  public static ConfigStoreConnection fromJSONString(String text) {
    JSONObject json = new JSONObject(text);
    ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.valueOf(json.getString("type")));
    conn.connectionString = json.optString("connectionString", null);
    conn.status = json.optString("status", null);
    return conn;
  }
}
