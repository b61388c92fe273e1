// Stand-in for the GIS server platform: the query of a metric report, a JSON object with the
// time range (startTime, endTime in milliseconds) and the machines to report on.
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;

public class Filter {
  private final JSONObject query;

  public Filter(String query) {
    this.query = new JSONObject(query);
  }

  public JSONObject toJSON() {
    return new JSONObject(query.toString());
  }
}
