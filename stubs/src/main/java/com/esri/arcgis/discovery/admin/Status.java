// Stand-in for the GIS server platform: the configured and the real-time state of a service or machine.
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.json.JSONObject;

public class Status {
  private final State configuredState;
  private final State realTimeState;

  public Status(State configuredState, State realTimeState) {
    this.configuredState = configuredState;
    this.realTimeState = realTimeState;
  }

  public static JSONObject toJSON(Status status) {
    JSONObject json = new JSONObject();
    json.put("configuredState", status.configuredState);
    json.put("realTimeState", status.realTimeState);
    return json;
  }
}
