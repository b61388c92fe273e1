// Stand-in for the GIS server platform: a filter of a log query, a JSON object whose keys name
// fields of a message (as LogMessage.toJSON writes them) and whose values list the accepted values.
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;

public class LogQueryFilter {
  private final JSONObject filter;

  public LogQueryFilter(String json) {
    this.filter = new JSONObject(json);
  }

  public boolean accepts(LogMessage m) {
    JSONObject fields = m.toJSON();
    for (String key : filter.keySet()) {
      JSONArray accepted = filter.optJSONArray(key);
      if (accepted == null) {
        accepted = new JSONArray().put(filter.get(key));
      }
      boolean found = false;
      for (Object v : accepted) {
        found |= String.valueOf(v).equalsIgnoreCase(fields.optString(key));
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }
}
