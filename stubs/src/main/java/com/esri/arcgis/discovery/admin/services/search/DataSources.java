// Stand-in for the GIS server platform: the data sources registered with a search service,
// kept as the JSON they were given.
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.json.JSONObject;

public class DataSources {
  private final JSONObject json;

  private DataSources(JSONObject json) {
    this.json = json;
  }

  public static DataSources fromJSON(String json) {
    return new DataSources(new JSONObject(json));
  }

  /** A copy of its JSON; an empty object for null. */
  public static JSONObject toJSON(DataSources ds) {
    return ds == null ? new JSONObject() : new JSONObject(ds.json.toString());
  }
}
