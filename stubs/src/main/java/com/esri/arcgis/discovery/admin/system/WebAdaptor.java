// Stand-in for the GIS server platform: a web adaptor registered with the site.
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class WebAdaptor {
  private final String id;
  private final String machineName;
  private final String url;
  private String description;
  private boolean adminEnabled;
  private int httpPort = -1;
  private int httpsPort = -1;
  private int refreshServerListInterval;
  private int reconnectServerOnFailureInterval;

  public WebAdaptor(String id, String machineName, String url) {
    this.id = id;
    this.machineName = machineName;
    this.url = url;
  }

  public String getId() {
    return id;
  }

  public String getMachineName() {
    return machineName;
  }

  public String getURL() {
    return url;
  }

  public int getHttpsPort() {
    return httpsPort;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setAdminEnabled(boolean adminEnabled) {
    this.adminEnabled = adminEnabled;
  }

  public void setHttpPort(int httpPort) {
    this.httpPort = httpPort;
  }

  public void setHttpsPort(int httpsPort) {
    this.httpsPort = httpsPort;
  }

  public void setRefreshServerListInterval(int minutes) {
    this.refreshServerListInterval = minutes;
  }

  public void setReconnectServerOnFailureInterval(int seconds) {
    this.reconnectServerOnFailureInterval = seconds;
  }

  public JSONObject toJSON() {
    return new JSONObject().put("id", id).put("machineName", machineName).put("url", url)
        .put("description", description).put("adminEnabled", adminEnabled)
        .put("httpPort", httpPort).put("httpsPort", httpsPort)
        .put("refreshServerListInterval", refreshServerListInterval)
        .put("reconnectServerOnFailureInterval", reconnectServerOnFailureInterval);
  }

  public static WebAdaptor fromJSONString(String json) {
    JSONObject o = new JSONObject(json);
    WebAdaptor w = new WebAdaptor(o.getString("id"), o.getString("machineName"), o.optString("url", ""));
    w.description = o.optString("description", null);
    w.adminEnabled = o.optBoolean("adminEnabled");
    w.httpPort = o.optInt("httpPort", -1);
    w.httpsPort = o.optInt("httpsPort", -1);
    w.refreshServerListInterval = o.optInt("refreshServerListInterval");
    w.reconnectServerOnFailureInterval = o.optInt("reconnectServerOnFailureInterval");
    return w;
  }
}
