// Stand-in for the GIS server platform: its JSON object, on org.json, whose puts and nested
// getters hand out the stand-in types.
package com.esri.arcgis.discovery.json;

import java.util.Collection;
import java.util.Map;

public class JSONObject extends org.json.JSONObject {

  public JSONObject() {
  }

  public JSONObject(String source) {
    super(source);
  }

  public JSONObject(Map<?, ?> map) {
    super(map);
  }

  public JSONObject put(String key, Object value) {
    super.put(key, value);
    return this;
  }

  public JSONObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  public JSONObject put(String key, int value) {
    return put(key, (Object) value);
  }

  public JSONObject put(String key, long value) {
    return put(key, (Object) value);
  }

  public JSONObject put(String key, double value) {
    super.put(key, value);
    return this;
  }

  public JSONObject put(String key, Collection<?> value) {
    return put(key, (Object) new JSONArray(value));
  }

  public JSONObject put(String key, Map<?, ?> value) {
    return put(key, (Object) new JSONObject(value));
  }

  public JSONObject getJSONObject(String key) {
    return own(key, super.getJSONObject(key));
  }

  public JSONObject optJSONObject(String key) {
    return own(key, super.optJSONObject(key));
  }

  public JSONArray getJSONArray(String key) {
    return own(key, super.getJSONArray(key));
  }

  public JSONArray optJSONArray(String key) {
    return own(key, super.optJSONArray(key));
  }

  /** Turns a nested org.json object into the stand-in type and keeps that in its place. */
  private JSONObject own(String key, org.json.JSONObject o) {
    if (o == null || o instanceof JSONObject) {
      return (JSONObject) o;
    }
    JSONObject j = new JSONObject(o.toString());
    super.put(key, j);
    return j;
  }

  private JSONArray own(String key, org.json.JSONArray a) {
    if (a == null || a instanceof JSONArray) {
      return (JSONArray) a;
    }
    JSONArray j = new JSONArray(a.toString());
    super.put(key, j);
    return j;
  }
}
