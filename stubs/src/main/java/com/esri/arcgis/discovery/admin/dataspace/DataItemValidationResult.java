// Stand-in for the GIS server platform: whether a dataspace item is valid on a machine, and why not.
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import java.util.List;

public class DataItemValidationResult {
  private final String path;
  private final boolean valid;
  private final String message;

  DataItemValidationResult(String path, boolean valid, String message) {
    this.path = path;
    this.valid = valid;
    this.message = message;
  }

  public boolean isValid() {
    return valid;
  }

  private JSONObject toJSON() {
    return new JSONObject().put("path", path).put("valid", valid).put("message", message);
  }

  /** The results of one machine. */
  public static JSONObject convertToJSON(List<DataItemValidationResult> results, String machine) {
    JSONArray a = new JSONArray();
    for (DataItemValidationResult r : results) {
      a.put(r.toJSON());
    }
    return new JSONObject().put("machineName", machine).put("items", a);
  }

  /** The result of one item on one machine. */
  public static JSONObject convertToJSON1(DataItemValidationResult result, String machine) {
    return convertToJSON(List.of(result), machine);
  }

  public String toString() {
    return path + ": " + message;
  }
}
