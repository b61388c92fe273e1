// Stand-in for the GIS server platform: how many error reports a machine has.
package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import java.util.List;

public class ErrorReportsCounter {
  private final String machineName;
  private final long count;

  ErrorReportsCounter(String machineName, long count) {
    this.machineName = machineName;
    this.count = count;
  }

  public static long getTotalCounter(List<ErrorReportsCounter> counters) {
    long total = 0;
    for (ErrorReportsCounter c : counters) {
      total += c.count;
    }
    return total;
  }

  /** The total and the count of each machine. */
  public static JSONObject combinedResult(List<ErrorReportsCounter> counters) {
    JSONArray machines = new JSONArray();
    for (ErrorReportsCounter c : counters) {
      machines.put(new JSONObject().put("machineName", c.machineName).put("count", c.count));
    }
    return new JSONObject().put("total", getTotalCounter(counters)).put("machines", machines);
  }
}
