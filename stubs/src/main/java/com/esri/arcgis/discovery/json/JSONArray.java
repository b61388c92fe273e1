// Stand-in for the GIS server platform: its JSON array, on org.json, whose puts and nested
// getters hand out the stand-in types.
package com.esri.arcgis.discovery.json;

import java.util.Collection;
import java.util.Map;

public class JSONArray extends org.json.JSONArray {

  public JSONArray() {
  }

  public JSONArray(String source) {
    super(source);
  }

  public JSONArray(Collection<?> values) {
    super(values);
  }

  public JSONArray put(Object value) {
    super.put(value);
    return this;
  }

  public JSONArray put(boolean value) {
    return put((Object) value);
  }

  public JSONArray put(int value) {
    return put((Object) value);
  }

  public JSONArray put(long value) {
    return put((Object) value);
  }

  public JSONArray put(double value) {
    super.put(value);
    return this;
  }

  public JSONArray put(Collection<?> value) {
    return put((Object) new JSONArray(value));
  }

  public JSONArray put(Map<?, ?> value) {
    return put((Object) new JSONObject(value));
  }

  public JSONObject getJSONObject(int index) {
    return own(index, super.getJSONObject(index));
  }

  public JSONObject optJSONObject(int index) {
    return own(index, super.optJSONObject(index));
  }

  public JSONArray getJSONArray(int index) {
    return own(index, super.getJSONArray(index));
  }

  /** Turns a nested org.json object into the stand-in type and keeps that in its place. */
  private JSONObject own(int index, org.json.JSONObject o) {
    if (o == null || o instanceof JSONObject) {
      return (JSONObject) o;
    }
    JSONObject j = new JSONObject(o.toString());
    super.put(index, j);
    return j;
  }

  private JSONArray own(int index, org.json.JSONArray a) {
    if (a == null || a instanceof JSONArray) {
      return (JSONArray) a;
    }
    JSONArray j = new JSONArray(a.toString());
    super.put(index, j);
    return j;
  }
}
