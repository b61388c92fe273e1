// Stand-in for the GIS server platform: usage statistics of a service (its running instances),
// per machine or summed.
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

public class ServiceStatInfo {
  private final String folderName;
  private final String serviceName;
  private final String type;
  private int instances;

  public ServiceStatInfo(String folderName, String serviceName, String type) {
    this.folderName = folderName;
    this.serviceName = serviceName;
    this.type = type;
  }

  /** Adds another's counts to this one. */
  public void add(ServiceStatInfo other) {
    instances += other.instances;
  }

  public static JSONObject toJSON(ServiceStatInfo s) {
    return new JSONObject().put("folderName", s.folderName).put("serviceName", s.serviceName)
        .put("type", s.type).put("instances", s.instances);
  }
}
