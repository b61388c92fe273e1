// Stand-in for the GIS server platform: the outcome of starting one service.
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.json.JSONObject;

public class ServiceStartupResult {
  private final String serviceName;
  private final ServiceStartupState state;

  public ServiceStartupResult(String serviceName, ServiceStartupState state) {
    this.serviceName = serviceName;
    this.state = state;
  }

  /** The state on a machine (null: on the site); the stand-in starts alike everywhere. */
  public ServiceStartupState getState(String machineName) {
    return state;
  }

  public JSONObject toJSON() {
    return new JSONObject().put("serviceName", serviceName).put("state", state.name());
  }
}
