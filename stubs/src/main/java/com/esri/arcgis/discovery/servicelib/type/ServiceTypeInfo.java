// Stand-in for the GIS server platform: the description of a service type.
package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONObject;

public class ServiceTypeInfo {
  private final String name;

  public ServiceTypeInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public JSONObject toJSON() {
    return new JSONObject().put("name", name);
  }
}
