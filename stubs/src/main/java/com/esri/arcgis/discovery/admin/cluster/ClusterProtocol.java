// Stand-in for the GIS server platform: the protocol of a cluster with its ports and address.
package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.json.JSONObject;

public class ClusterProtocol {
  private final ClusterProtocolType type;
  private int tcpClusterPort;
  private String udpMcastAddress;
  private int udpMcastPort;

  public ClusterProtocol(ClusterProtocolType type) {
    this.type = type;
  }

  public ClusterProtocolType getType() {
    return type;
  }

  /** The port the protocol uses: the TCP port or the multicast port; 0 when not set. */
  int getPort() {
    return type == ClusterProtocolType.TCP ? tcpClusterPort : udpMcastPort;
  }

  void setPort(int port) {
    if (type == ClusterProtocolType.TCP) {
      tcpClusterPort = port;
    } else {
      udpMcastPort = port;
    }
  }

  public void setTCPClusterPort(int port) {
    this.tcpClusterPort = port;
  }

  public void setUDPMcastAddress(String address) {
    this.udpMcastAddress = address;
  }

  public void setUDPMcastPort(int port) {
    this.udpMcastPort = port;
  }

  public static JSONObject toJSON(ClusterProtocol p) {
    JSONObject o = new JSONObject().put("type", p.type.name());
    if (p.type == ClusterProtocolType.TCP) {
      return o.put("tcpClusterPort", p.tcpClusterPort);
    }
    return o.put("multicastAddress", p.udpMcastAddress).put("multicastPort", p.udpMcastPort);
  }

  public static ClusterProtocol fromJSONString(String json) {
    return fromJSON(new JSONObject(json));
  }

  static ClusterProtocol fromJSON(JSONObject o) {
    ClusterProtocol p = new ClusterProtocol(ClusterProtocolType.valueOf(o.getString("type")));
    p.tcpClusterPort = o.optInt("tcpClusterPort");
    p.udpMcastAddress = o.optString("multicastAddress", null);
    p.udpMcastPort = o.optInt("multicastPort");
    return p;
  }
}
