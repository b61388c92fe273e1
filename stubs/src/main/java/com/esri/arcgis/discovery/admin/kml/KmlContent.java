// Stand-in for the GIS server platform: a KML document to publish, with its name and description.
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.json.JSONObject;

public class KmlContent {
  private final String name;
  private final String description;
  private final String kmlDocument;

  private KmlContent(String name, String description, String kmlDocument) {
    this.name = name;
    this.description = description;
    this.kmlDocument = kmlDocument;
  }

  public static KmlContent fromJson(String json) {
    JSONObject o = new JSONObject(json);
    return new KmlContent(o.getString("name"), o.optString("description", null),
        o.getString("kmlDocument"));
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getKmlDocument() {
    return kmlDocument;
  }
}
