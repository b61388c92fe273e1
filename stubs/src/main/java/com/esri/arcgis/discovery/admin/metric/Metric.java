// Stand-in for the GIS server platform: a metric, a named set of counters of resources (services
// or machines), kept as the JSON object it was given.
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class Metric {
  private final JSONObject json;

  private Metric(JSONObject json) {
    this.json = json;
  }

  /** The metric of a JSON object with a metricName and optional resourceURIs and counters. */
  public static Metric fromJSONString(String s) {
    JSONObject o = new JSONObject(s);
    if (o.optString("metricName").isEmpty()) {
      throw new IllegalArgumentException("A metric needs a metricName.");
    }
    return new Metric(o);
  }

  public String getMetricName() {
    return json.getString("metricName");
  }

  /** The named list of the metric (resourceURIs or counters); empty when not given. */
  JSONArray list(String key) {
    JSONArray a = json.optJSONArray(key);
    return a == null ? new JSONArray() : a;
  }

  public static JSONObject toJSON(Metric m) {
    return new JSONObject(m.json.toString());
  }

  public static JSONObject toJSON(Metric[] metrics) {
    JSONArray a = new JSONArray();
    for (Metric m : metrics) {
      a.put(toJSON(m));
    }
    return new JSONObject().put("metrics", a);
  }
}
