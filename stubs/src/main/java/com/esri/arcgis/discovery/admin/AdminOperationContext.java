// Stand-in for the GIS server platform: the properties of the request that an admin operation runs for.
package com.esri.arcgis.discovery.admin;

import java.util.HashMap;
import java.util.Map;

public class AdminOperationContext {
  /** Request parameter that carries a context to another machine, as JSON. */
  public static final String OPERATION_CTX = "operationContext";

  private final Map<String, String> requestProperties = new HashMap<>();

  public void setRequestProperties(Map<String, String> properties) {
    requestProperties.putAll(properties);
  }

  public void setRequestProperty(String name, String value) {
    requestProperties.put(name, value);
  }

  public static AdminOperationContext fromJSON(org.json.JSONObject json) {
    AdminOperationContext context = new AdminOperationContext();
    org.json.JSONObject props = json.optJSONObject("requestProperties");
    if (props != null) {
      for (String key : props.keySet()) {
        context.setRequestProperty(key, props.getString(key));
      }
    }
    return context;
  }
}
