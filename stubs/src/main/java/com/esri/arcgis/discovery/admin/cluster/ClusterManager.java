// Stand-in for the GIS server platform: the clusters of the site, held in memory by name in the
// order they were made. The first is the default cluster, which new machines join.
package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager {
  /** The first port a protocol is given when it names none. */
  static final int DEFAULT_PORT = 4000;

  /** By lower-case name. */
  private final Map<String, Cluster> clusters = new LinkedHashMap<>();


  public static ClusterManager getInstance() throws AdminException {
    return SiteManager.getInstance().getClusterManager();
  }

  public synchronized Cluster[] getAllClusters() throws AdminException {
    return clusters.values().toArray(new Cluster[0]);
  }

  public synchronized Cluster getCluster(String name) throws AdminException {
    Cluster c = name == null ? null : clusters.get(name.toLowerCase());
    if (c == null) {
      AdminException e = new AdminException("Cluster '" + name + "' does not exist.");
      e.setHttpErrorCode(404);
      throw e;
    }
    return c;
  }

  /** The first cluster; when the site has none, one is made that holds the site's machines. */
  public synchronized Cluster getDefaultCluster() throws AdminException {
    if (clusters.isEmpty()) {
      Cluster c = new Cluster(Cluster.DEFAULT_CLUSTER);
      for (ServerMachine m : SiteManager.getInstance().getServerMachineManager().getAllServerMachines()) {
        c.addMachine(m.getMachineName());
      }
      createCluster(c);
    }
    return clusters.values().iterator().next();
  }

  /** Per cluster: its machines, protocol type and state. */
  public synchronized Map<String, Map<String, String>> getClusterLookupInfos() throws AdminException {
    Map<String, Map<String, String>> infos = new LinkedHashMap<>();
    for (Cluster c : clusters.values()) {
      Map<String, String> info = new LinkedHashMap<>();
      info.put(Cluster.MACHINE_NAMES, String.join(",", c.getMachines()));
      info.put("protocol", c.getProtocol().getType().name());
      info.put("configuredState", c.configuredState.name());
      infos.put(c.getClusterName(), info);
    }
    return infos;
  }

  public synchronized void createCluster(Cluster cluster) throws AdminException {
    if (clusters.containsKey(cluster.getClusterName().toLowerCase())) {
      throw new AdminException("Cluster '" + cluster.getClusterName() + "' already exists.");
    }
    Cluster c = new Cluster(cluster.getClusterName());
    c.setProtocol(validate(cluster.getProtocol(), cluster.getClusterName()));
    c.configuredState = cluster.configuredState;
    String[] machines = cluster.getMachines();
    checkMachines(machines);
    clusters.put(c.getClusterName().toLowerCase(), c);
    addServerMachines(c.getClusterName(), machines);
  }

  public synchronized void deleteCluster(String name) throws AdminException {
    clusters.remove(getCluster(name).getClusterName().toLowerCase());
  }

  public synchronized void startCluster(String name) throws AdminException {
    getCluster(name).configuredState = State.STARTED;
  }

  public synchronized void stopCluster(String name) throws AdminException {
    getCluster(name).configuredState = State.STOPPED;
  }

  /**
   * Returns the protocol with its port set, when it names none, to the first port from 4000 that no
   * other cluster uses; fails when another cluster than the named one uses its port.
   */
  public synchronized ClusterProtocol validate(ClusterProtocol protocol, String clusterName)
      throws AdminException {
    int port = protocol.getPort();
    boolean given = port > 0;
    for (port = given ? port : DEFAULT_PORT; portUsed(port, clusterName); port++) {
      if (given) {
        throw new AdminException("Port " + port + " is used by another cluster.");
      }
    }
    protocol.setPort(port);
    return protocol;
  }

  private boolean portUsed(int port, String exceptCluster) {
    for (Cluster c : clusters.values()) {
      if (!c.getClusterName().equalsIgnoreCase(exceptCluster) && c.getProtocol().getPort() == port) {
        return true;
      }
    }
    return false;
  }

  public synchronized void editProtocol(String name, ClusterProtocol protocol) throws AdminException {
    Cluster c = getCluster(name);
    c.setProtocol(validate(protocol, c.getClusterName()));
  }

  /** Sets the protocol that the given cluster names to the cluster of that name. */
  public synchronized void applyClusterProtocolLocal(Cluster cluster) throws AdminException {
    editProtocol(cluster.getClusterName(), cluster.getProtocol());
  }

  /** Moves the machines, which must be registered, to the cluster. */
  public synchronized void addServerMachines(String name, String[] machineNames)
      throws AdminException {
    Cluster target = getCluster(name);
    checkMachines(machineNames);
    for (String m : machineNames) {
      for (Cluster c : clusters.values()) {
        c.removeMachine(m);
      }
      target.addMachine(m);
    }
  }

  private void checkMachines(String[] machineNames) throws AdminException {
    ServerMachineManager machines = SiteManager.getInstance().getServerMachineManager();
    for (String m : machineNames) {
      machines.getServerMachineConfig(m);
    }
  }

  /** Adds the machines as a job of the site's async jobs manager and returns the job id. */
  public String addServerMachinesAsync(String name, String[] machineNames) throws AdminException {
    return SiteManager.getInstance().getAsyncJobsManager().runJob(
        Collections.singletonMap(Cluster.CLUSTER_NAME, name), () -> {
          addServerMachines(name, machineNames);
          return name;
        });
  }

  public synchronized void removeServerMachines(String name, String[] machineNames)
      throws AdminException {
    Cluster c = getCluster(name);
    for (String m : machineNames) {
      c.removeMachine(m);
    }
  }

  /**
   * Deploys every service that is in no existing cluster to the default cluster, and starts those
   * of them that are configured to run.
   */
  public synchronized void autodeployServicesToDefaultCluster() throws AdminException {
    String name = getDefaultCluster().getClusterName();
    ServiceManager services = SiteManager.getInstance().getServiceManager();
    List<FQServiceName> started = new ArrayList<>();
    for (Folder f : services.getAllFolders()) {
      for (Service s : services.getAllServices(f.getName())) {
        if (s.getClusterName() == null || !clusters.containsKey(s.getClusterName().toLowerCase())) {
          services.editService(f.getName(),
              Service.fromJSONString(s.toJSON(false).put("clusterName", name).toString()));
          if (s.getConfiguredState() == State.STARTED) {
            started.add(s.toFQServiceName(f.getName()));
          }
        }
      }
    }
    if (!started.isEmpty()) {
      services.startServices(started);
    }
  }
}
