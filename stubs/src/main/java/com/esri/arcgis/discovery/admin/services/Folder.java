// Stand-in for the GIS server platform: a folder of services.
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

public class Folder {
  private final String name;
  private String description = "";
  private boolean webEncrypted;

  public Folder(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /** Whether its services are served over HTTPS only. */
  public boolean isWebEncrypted() {
    return webEncrypted;
  }

  public void setWebEncrypted(boolean webEncrypted) {
    this.webEncrypted = webEncrypted;
  }

  public static JSONObject toJSON(Folder f) {
    return new JSONObject().put("folderName", f.name).put("description", f.description)
        .put("webEncrypted", f.webEncrypted);
  }

  public static Folder fromJSON(String json) {
    JSONObject j = new JSONObject(json);
    Folder f = new Folder(j.getString("folderName"));
    f.description = j.optString("description");
    f.webEncrypted = j.optBoolean("webEncrypted");
    return f;
  }
}
