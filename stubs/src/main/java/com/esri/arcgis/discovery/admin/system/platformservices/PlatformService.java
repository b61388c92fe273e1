// Stand-in for the GIS server platform: a service of the platform itself (not a GIS service).
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.json.JSONObject;

public class PlatformService {
  private String id;
  private PlatformServiceStatus status;

  PlatformServiceStatus getStatus() {
    return status;
  }

  /** The options select nothing in the stand-in. */
  public JSONObject toJSON(Object... options) {
    return new JSONObject().put("id", id).put("status", status.toJSON());
  }
}
