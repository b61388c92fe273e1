// Stand-in for the GIS server platform: a cluster, a named group of machines with a protocol and
// whether it is started. Services name the cluster they are deployed to.
package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import java.util.ArrayList;
import java.util.List;

public class Cluster {
  public static final String CLUSTER = "cluster";
  public static final String CLUSTERS = "clusters";
  public static final String CLUSTER_NAME = "clusterName";
  public static final String CLUSTER_PROTOCOL = "clusterProtocol";
  public static final String MACHINE_NAMES = "machineNames";
  /** The name of the cluster made when the site has none. */
  public static final String DEFAULT_CLUSTER = "default";

  private final String clusterName;
  private final List<String> machines = new ArrayList<>();
  private ClusterProtocol protocol = new ClusterProtocol(ClusterProtocolType.TCP);
  State configuredState = State.STARTED;

  public Cluster(String clusterName) {
    this.clusterName = clusterName;
  }

  public String getClusterName() {
    return clusterName;
  }

  public String[] getMachines() {
    return machines.toArray(new String[0]);
  }

  /** Adds the machine unless the cluster holds it already (names compare without case). */
  public void addMachine(String machineName) {
    if (!hasMachine(machineName)) {
      machines.add(machineName);
    }
  }

  public boolean hasMachine(String machineName) {
    return machines.stream().anyMatch(machineName::equalsIgnoreCase);
  }

  void removeMachine(String machineName) {
    machines.removeIf(machineName::equalsIgnoreCase);
  }

  public ClusterProtocol getProtocol() {
    return protocol;
  }

  public void setProtocol(ClusterProtocol protocol) {
    this.protocol = protocol;
  }

  public static JSONObject toJSON(Cluster c) {
    return new JSONObject().put(CLUSTER_NAME, c.clusterName)
        .put(MACHINE_NAMES, new JSONArray(c.machines))
        .put(CLUSTER_PROTOCOL, ClusterProtocol.toJSON(c.protocol))
        .put("configuredState", c.configuredState.name());
  }

  public static JSONObject toJSON(Cluster[] clusters) {
    JSONArray a = new JSONArray();
    for (Cluster c : clusters) {
      a.put(toJSON(c));
    }
    return new JSONObject().put(CLUSTERS, a);
  }

  public static Cluster fromJSONString(String json) {
    JSONObject o = new JSONObject(json);
    Cluster c = new Cluster(o.getString(CLUSTER_NAME));
    JSONArray names = o.optJSONArray(MACHINE_NAMES);
    for (int i = 0; names != null && i < names.length(); i++) {
      c.addMachine(names.getString(i));
    }
    JSONObject p = o.optJSONObject(CLUSTER_PROTOCOL);
    if (p != null) {
      c.protocol = ClusterProtocol.fromJSON(p);
    }
    c.configuredState = State.valueOf(o.optString("configuredState", State.STARTED.name()));
    return c;
  }
}
