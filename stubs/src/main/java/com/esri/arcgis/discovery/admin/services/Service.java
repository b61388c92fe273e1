// Stand-in for the GIS server platform: a service's configuration, kept as the JSON it was
// given, so every key of it reads back.
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Service {
  private final JSONObject json;

  private Service(JSONObject json) {
    this.json = json;
  }

  public static Service fromJSONString(String json) {
    return new Service(new JSONObject(json));
  }

  public String getName() {
    return json.optString("serviceName", null);
  }

  public String getType() {
    return json.optString("type", null);
  }

  public String getProvider() {
    return json.optString("provider", null);
  }

  public String getClusterName() {
    return json.optString("clusterName", null);
  }

  /** The state the service is meant to be in (STARTED unless the JSON says otherwise). */
  public State getConfiguredState() {
    return State.valueOf(json.optString("configuredState", "STARTED").toUpperCase(Locale.ROOT));
  }

  /** The folder of its tile cache: properties.cacheDir of its JSON, or null. */
  public String getCacheDir() {
    JSONObject p = json.optJSONObject("properties");
    return p == null ? null : p.optString("cacheDir", null);
  }

  /** Its extensions by lower-case type name. */
  public Map<String, Extension> getAllExtensions() {
    Map<String, Extension> m = new LinkedHashMap<>();
    JSONArray a = json.optJSONArray("extensions");
    for (int i = 0; a != null && i < a.length(); i++) {
      JSONObject e = a.getJSONObject(i);
      m.put(e.getString("typeName").toLowerCase(Locale.ROOT),
          new Extension(e.optBoolean("enabled")));
    }
    return m;
  }

  public FQServiceName toFQServiceName(String folderName) {
    return new FQServiceName(folderName, getName(), getType());
  }

  /** A copy of its JSON, without the extensions when omitExtensions. */
  public JSONObject toJSON(boolean omitExtensions) {
    JSONObject j = new JSONObject(json.toString());
    if (omitExtensions) {
      j.remove("extensions");
    }
    return j;
  }

  Service renamed(String newName) {
    return new Service(toJSON(false).put("serviceName", newName));
  }
}
