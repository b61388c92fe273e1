// Stand-in for the GIS server platform: a report of a metric: one series per resource and counter
// over the filter's range. Nothing samples statistics here, so every series has no data points.
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.Filter;

public class MetricReport {
  private final Metric metric;
  private final Filter filter;

  MetricReport(Metric metric, Filter filter) {
    this.metric = metric;
    this.filter = filter;
  }

  public JSONObject toJSON() {
    JSONArray series = new JSONArray();
    JSONArray resources = metric.list("resourceURIs");
    JSONArray counters = metric.list("counters");
    for (int r = 0; r < resources.length(); r++) {
      for (int c = 0; c < counters.length(); c++) {
        series.put(new JSONObject().put("resourceURI", resources.get(r))
            .put("counter", counters.get(c)).put("data", new JSONArray()));
      }
    }
    return new JSONObject().put("metricName", metric.getMetricName())
        .put("filter", filter.toJSON()).put("series", series);
  }

  /** One line per data point: resource, counter, time, value. */
  public String toCSV() {
    StringBuilder b = new StringBuilder("resourceURI,counter,time,value\n");
    JSONArray series = toJSON().getJSONArray("series");
    for (int i = 0; i < series.length(); i++) {
      JSONObject s = series.getJSONObject(i);
      JSONArray data = s.getJSONArray("data");
      for (int d = 0; d < data.length(); d++) {
        JSONObject p = data.getJSONObject(d);
        b.append(s.get("resourceURI")).append(',').append(s.get("counter")).append(',')
            .append(p.get("time")).append(',').append(p.get("value")).append('\n');
      }
    }
    return b.toString();
  }
}
