// Stand-in for the GIS server platform: the settings of a machine: its ports, heap sizes, web
// server certificate and whether its web server uses SSL.
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.json.JSONObject;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ServerMachineConfig {
  private static final Set<String> PORT_NAMES =
      new LinkedHashSet<>(Arrays.asList("webServerPort", "webServerSSLPort", "appServerPort"));

  private final String machineName;
  private final Map<String, Integer> ports = new TreeMap<>();
  private int webServerMaxHeapSize;
  private String webServerCertificateAlias;
  private int appServerMaxHeapSize;
  private int socMaxHeapSize;
  private boolean sslEnabled;

  public ServerMachineConfig(String machineName) {
    this.machineName = machineName;
  }

  /** The names of the ports a machine has, also the request parameters that set them. */
  public static Set<String> getAllPortNames() {
    return PORT_NAMES;
  }

  public String getMachineName() {
    return machineName;
  }

  public void setPort(String name, int port) {
    ports.put(name, port);
  }

  public void setWebServerMaxHeapSize(int size) {
    this.webServerMaxHeapSize = size;
  }

  public String getWebServerCertificateAlias() {
    return webServerCertificateAlias;
  }

  public void setWebServerCertificateAlias(String alias) {
    this.webServerCertificateAlias = alias;
  }

  public void setAppServerMaxHeapSize(int size) {
    this.appServerMaxHeapSize = size;
  }

  public void setSocMaxHeapSize(int size) {
    this.socMaxHeapSize = size;
  }

  public boolean isSSLEnabled() {
    return sslEnabled;
  }

  public void setSSLEnabled(boolean sslEnabled) {
    this.sslEnabled = sslEnabled;
  }

  public static JSONObject toJSON(ServerMachineConfig c) {
    JSONObject o = new JSONObject().put("machineName", c.machineName).put("ports", c.ports)
        .put("webServerMaxHeapSize", c.webServerMaxHeapSize)
        .put("webServerCertificateAlias", c.webServerCertificateAlias)
        .put("appServerMaxHeapSize", c.appServerMaxHeapSize)
        .put("socMaxHeapSize", c.socMaxHeapSize).put("sslEnabled", c.sslEnabled);
    return o;
  }

  public static ServerMachineConfig fromJSONString(String json) {
    JSONObject o = new JSONObject(json);
    ServerMachineConfig c = new ServerMachineConfig(o.getString("machineName"));
    JSONObject ports = o.optJSONObject("ports");
    for (String name : ports == null ? Set.<String>of() : ports.keySet()) {
      c.ports.put(name, ports.getInt(name));
    }
    c.webServerMaxHeapSize = o.optInt("webServerMaxHeapSize");
    c.webServerCertificateAlias = o.optString("webServerCertificateAlias", null);
    c.appServerMaxHeapSize = o.optInt("appServerMaxHeapSize");
    c.socMaxHeapSize = o.optInt("socMaxHeapSize");
    c.sslEnabled = o.optBoolean("sslEnabled");
    return c;
  }
}
