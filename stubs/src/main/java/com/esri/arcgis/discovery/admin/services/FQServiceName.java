// Stand-in for the GIS server platform: a service's fully qualified name (folder, name, type).
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

public class FQServiceName {
  private final String folderName;
  private final String serviceName;
  private final String type;

  public FQServiceName(String folderName, String serviceName, String type) {
    this.folderName = folderName;
    this.serviceName = serviceName;
    this.type = type;
  }

  public String getFolderName() {
    return folderName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getType() {
    return type;
  }

  public static FQServiceName fromJSONString(String json) {
    JSONObject j = new JSONObject(json);
    return new FQServiceName(j.optString("folderName", null), j.getString("serviceName"),
        j.getString("type"));
  }

  public static JSONObject toJSON(FQServiceName n) {
    return new JSONObject().put("folderName", n.folderName).put("serviceName", n.serviceName)
        .put("type", n.type);
  }

  /** folder/name.type, or name.type in the root folder. */
  public String toString() {
    return ServiceNameBuilder.buildFQServiceName(folderName, serviceName, type);
  }
}
