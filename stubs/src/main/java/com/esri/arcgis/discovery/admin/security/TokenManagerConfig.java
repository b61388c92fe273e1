// Stand-in for the GIS server platform: the token manager's settings, as named string properties.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import java.util.LinkedHashMap;
import java.util.Map;

public class TokenManagerConfig {
  private final Map<String, String> properties = new LinkedHashMap<>();

  public String getProperty(String name) {
    return properties.get(name);
  }

  public Map<String, String> getAllProperties() {
    return properties;
  }

  public JSONObject toJSON() {
    JSONObject o = new JSONObject();
    properties.forEach(o::put);
    return o;
  }

  /** Reads a JSON object whose members are the properties. */
  public static TokenManagerConfig fromJSONString(String json) {
    TokenManagerConfig c = new TokenManagerConfig();
    org.json.JSONObject o = new org.json.JSONObject(json);
    for (String k : o.keySet()) {
      c.properties.put(k, String.valueOf(o.get(k)));
    }
    return c;
  }
}
