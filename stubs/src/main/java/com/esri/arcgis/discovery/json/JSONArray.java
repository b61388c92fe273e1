// Stand-in for the GIS server platform: its JSON array, on org.json, whose puts and nested
// getters hand out the stand-in types.
package com.esri.arcgis.discovery.json;

import java.util.Collection;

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

  public JSONArray put(int value) {
    return put((Object) value);
  }

  /** The element's text when it is a string, else its JSON text. */
  public String getString(int index) {
    Object value = get(index);
    return value instanceof String ? (String) value : value.toString();
  }

  public JSONObject getJSONObject(int index) {
    return own(index, super.getJSONObject(index));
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
}
