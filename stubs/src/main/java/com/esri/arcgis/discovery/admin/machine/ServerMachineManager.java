// Stand-in for the GIS server platform: the machines of the site and their configs, held in memory
// by name (without case).
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class ServerMachineManager {
  private final Map<String, ServerMachine> machines = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, ServerMachineConfig> configs =
      new TreeMap<>(String.CASE_INSENSITIVE_ORDER);


  /** The fully qualified name of this host in upper case, as the site knows this machine. */
  public static String getLocalMachineName() {
    try {
      return AGSIPUtil.getFQLocalHost().toUpperCase();
    } catch (Exception e) {
      return InetAddress.getLoopbackAddress().getCanonicalHostName().toUpperCase();
    }
  }

  public synchronized ServerMachine[] getAllServerMachines() throws AdminException {
    return machines.values().toArray(new ServerMachine[0]);
  }

  private ServerMachine machine(String name) throws AdminException {
    ServerMachine m = name == null ? null : machines.get(name);
    if (m == null) {
      AdminException e = new AdminException("Machine '" + name + "' is not registered with the site.");
      e.setHttpErrorCode(404);
      throw e;
    }
    return m;
  }

  public synchronized ServerMachineConfig getServerMachineConfig(String name) throws AdminException {
    return configs.get(machine(name).getMachineName());
  }

  /** The machine's state; it runs as configured, so both states are the configured one. */
  public synchronized Status getServerMachineStatus(String name) throws AdminException {
    State s = machine(name).getConfiguredState();
    return new Status(s, s);
  }

  public Map<String, Status> getServerMachinesStatus(List<String> names, long timeout, TimeUnit unit)
      throws AdminException {
    Map<String, Status> result = new LinkedHashMap<>();
    for (String name : names) {
      result.put(name, getServerMachineStatus(name));
    }
    return result;
  }

  /**
   * Registers the machine, adds it to the default cluster if the site has a cluster, then checks
   * that the site's data items are valid on it. Like the other changes that reach the clusters, it
   * takes the cluster manager's lock before this one, in the order the cluster manager takes them.
   */
  public void registerServerMachineAndCheckDataStores(ServerMachine machine)
      throws AdminException {
    ClusterManager clusters = SiteManager.getInstance().getClusterManager();
    synchronized (clusters) {
      synchronized (this) {
        String name = machine.getMachineName();
        if (machines.containsKey(name)) {
          throw new AdminException("Machine '" + name + "' is already registered with the site.");
        }
        machines.put(name, machine);
        configs.put(name, new ServerMachineConfig(name));
        if (clusters.getAllClusters().length > 0) {
          clusters.addServerMachines(clusters.getDefaultCluster().getClusterName(), new String[] {name});
        }
        for (DataItemValidationResult r :
            SiteManager.getInstance().getDataspaceManager().validateAllItems(machine)) {
          if (!r.isValid()) {
            throw new AdminException("A data item is not valid on machine '" + name + "': " + r);
          }
        }
      }
    }
  }

  /** Removes the machine from the site and from its cluster. */
  public void unregisterServerMachine(String name) throws AdminException {
    ClusterManager clusters = SiteManager.getInstance().getClusterManager();
    synchronized (clusters) {
      synchronized (this) {
        String key = machine(name).getMachineName();
        machines.remove(key);
        configs.remove(key);
        for (Cluster c : clusters.getAllClusters()) {
          clusters.removeServerMachines(c.getClusterName(), new String[] {key});
        }
      }
    }
  }

  public void unregisterServerMachineLocal() throws AdminException {
    unregisterServerMachine(getLocalMachineName());
  }

  /**
   * Sets the admin URL (when given) and the config of a registered machine; the machine keeps its SSL
   * switch, and its certificate alias when the config names none.
   */
  public synchronized void editServerMachine(ServerMachine machine, ServerMachineConfig config)
      throws AdminException {
    ServerMachine m = machine(machine.getMachineName());
    if (machine.getAdminURL() != null) {
      m.setAdminURL(machine.getAdminURL());
    }
    if (config != null) {
      ServerMachineConfig old = configs.get(m.getMachineName());
      config.setSSLEnabled(old.isSSLEnabled());
      if (config.getWebServerCertificateAlias() == null) {
        config.setWebServerCertificateAlias(old.getWebServerCertificateAlias());
      }
      configs.put(m.getMachineName(), config);
    }
  }

  public void editServerMachineLocal(ServerMachine machine, ServerMachineConfig config)
      throws AdminException {
    editServerMachine(machine, config);
  }

  /** Sets the machine's configured state to started; it starts at once, so async is moot. */
  public synchronized void startServerMachine(String name, boolean async) throws AdminException {
    machine(name).configuredState = State.STARTED;
  }

  public synchronized void stopServerMachine(String name, boolean async) throws AdminException {
    machine(name).configuredState = State.STOPPED;
  }

  public void startServerMachineLocal(boolean async) throws AdminException {
    startServerMachine(getLocalMachineName(), async);
  }

  public void stopServerMachineLocal(boolean async) throws AdminException {
    stopServerMachine(getLocalMachineName(), async);
  }

  /** Waits for the machine's web server; it runs in this process, so it answers once registered. */
  public void pollWebServer(int seconds, ServerMachine machine) throws AdminException {
    machine(machine.getMachineName());
  }

  /** Renames a machine, keeping its settings, its certificates and its place in its cluster. */
  public void renameServerMachine(String oldName, String newName) throws AdminException {
    ClusterManager clusters = SiteManager.getInstance().getClusterManager();
    synchronized (clusters) {
      synchronized (this) {
        ServerMachine old = machine(oldName);
        if (machines.containsKey(newName)) {
          throw new AdminException("Machine '" + newName + "' is already registered with the site.");
        }
        ServerMachine m = ServerMachine.fromJSONString(
            ServerMachine.toJSON(old).put("machineName", newName).toString());
        ServerMachineConfig c = ServerMachineConfig.fromJSONString(
            ServerMachineConfig.toJSON(configs.get(old.getMachineName())).put("machineName", newName)
                .toString());
        Cluster home = null;
        for (Cluster cl : clusters.getAllClusters()) {
          if (cl.hasMachine(oldName)) {
            home = cl;
          }
        }
        unregisterServerMachine(oldName);
        machines.put(newName, m);
        configs.put(newName, c);
        SSLManager.renameMachine(old.getMachineName(), newName);
        if (home != null) {
          clusters.addServerMachines(home.getClusterName(), new String[] {newName});
        }
      }
    }
  }

  public void renameServerMachineLocal(String oldName, String newName) throws AdminException {
    renameServerMachine(oldName, newName);
  }
}
