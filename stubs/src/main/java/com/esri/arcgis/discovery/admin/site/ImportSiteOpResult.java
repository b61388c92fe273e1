// Stand-in for the GIS server platform: the steps a site import went through.
package com.esri.arcgis.discovery.admin.site;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import java.util.ArrayList;
import java.util.List;

public class ImportSiteOpResult {
  private final List<ImportOpMsg> results = new ArrayList<>();

  public void add(ImportOpMsg msg) {
    results.add(msg);
  }

  public List<ImportOpMsg> getResults() {
    return results;
  }

  public JSONObject toJSON() {
    JSONArray messages = new JSONArray();
    for (ImportOpMsg msg : results) {
      messages.put(msg.getMessage());
    }
    JSONObject json = new JSONObject();
    json.put("results", messages);
    return json;
  }
}
