// Stand-in for the GIS server platform: whether a platform service is started.
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

public class PlatformServiceStatus {
  private String serviceId;
  private State state = State.STOPPED;

  State getState() {
    return state;
  }

  void setState(State state) {
    this.state = state;
  }

  public JSONObject toJSON() {
    return new JSONObject().put("id", serviceId).put("status", state.name());
  }
}
