// Stand-in for the GIS server platform: the description of a service extension type.
package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONObject;

public class ExtensionTypeInfo {
  private final String name;
  private final String serviceType;
  private final boolean hidden;

  public ExtensionTypeInfo(String name, String serviceType, boolean hidden) {
    this.name = name;
    this.serviceType = serviceType;
    this.hidden = hidden;
  }

  public String getName() {
    return name;
  }

  /** The service type this extension extends. */
  public String getServiceType() {
    return serviceType;
  }

  public boolean isHidden() {
    return hidden;
  }

  public JSONObject toJSON() {
    return new JSONObject().put("name", name).put("serviceType", serviceType).put("hidden", hidden);
  }

  public static ExtensionTypeInfo fromJSON(org.json.JSONObject json) {
    return new ExtensionTypeInfo(json.getString("name"), json.getString("serviceType"),
        json.optBoolean("hidden"));
  }
}
