// Stand-in for the GIS server platform: a licensed feature. The stand-in holds no licence, so
// none is ever made.
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class License {

  public static JSONObject toJSON(License[] licenses) {
    return new JSONObject().put("features", new org.json.JSONArray(licenses));
  }
}
