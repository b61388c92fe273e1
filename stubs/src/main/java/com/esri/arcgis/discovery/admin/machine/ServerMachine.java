// Stand-in for the GIS server platform: a machine of the site, with its admin URL and state.
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

public class ServerMachine {
  private final String machineName;
  private String adminURL;
  State configuredState = State.STARTED;
  private boolean synchronize;

  public ServerMachine(String machineName) {
    this.machineName = machineName;
  }

  public String getMachineName() {
    return machineName;
  }

  public String getAdminURL() {
    return adminURL;
  }

  public void setAdminURL(String adminURL) {
    this.adminURL = adminURL;
  }

  public State getConfiguredState() {
    return configuredState;
  }

  /** Whether the machine is to take the site's configuration again when it starts. */
  public boolean shouldSynchronize() {
    return synchronize;
  }

  public static JSONObject toJSON(ServerMachine m) {
    return new JSONObject().put("machineName", m.machineName).put("adminURL", m.adminURL)
        .put("configuredState", m.configuredState.name()).put("synchronize", m.synchronize);
  }

  public static ServerMachine fromJSONString(String json) {
    JSONObject o = new JSONObject(json);
    ServerMachine m = new ServerMachine(o.getString("machineName"));
    m.adminURL = o.optString("adminURL", null);
    m.configuredState = State.valueOf(o.optString("configuredState", State.STARTED.name()));
    m.synchronize = o.optBoolean("synchronize");
    return m;
  }
}
