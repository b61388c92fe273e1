// Stand-in for the GIS server platform: the site's system settings held in memory: properties,
// server directories (none until the site is created), web adaptors, deployment config, events.
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SystemManager {
  private SystemProperties properties = new SystemProperties();
  private final Map<String, ServerDirectory> directories = new LinkedHashMap<>();
  private final Map<String, WebAdaptor> webAdaptors = new LinkedHashMap<>();
  private WebAdaptorConfig webAdaptorConfig = new WebAdaptorConfig();
  private DeploymentConfig deploymentConfig = new DeploymentConfig();
  private final List<Event> events = new ArrayList<>();

  /** Checks that the path is (or can be made) a writable folder. */
  public static void validateServerDirectoryPath(String siteKeyHash, String path) throws AdminException {
    File dir = new File(path);
    dir.mkdirs();
    if (!dir.isDirectory() || !dir.canWrite()) {
      throw new AdminException("Server directory path '" + path + "' is not a writable folder.");
    }
  }

  public ConfigStore getConfigStore() throws AdminException {
    return SiteManager.getInstance().getConfigStore();
  }

  public SystemProperties getProperties() throws AdminException {
    return properties;
  }

  public void setProperties(SystemProperties properties) throws AdminException {
    this.properties = properties;
  }

  public ServerDirectory[] getAllDirectories() {
    return directories.values().toArray(new ServerDirectory[0]);
  }

  public ServerDirectory[] getAllDirectories(ServerDirectoryType type) {
    List<ServerDirectory> list = new ArrayList<>();
    for (ServerDirectory d : directories.values()) {
      if (d.getDirectoryType() == type) {
        list.add(d);
      }
    }
    return list.toArray(new ServerDirectory[0]);
  }

  public void registerDirectory(ServerDirectory dir) throws AdminException {
    if (directories.containsKey(dir.getName())) {
      throw new AdminException("Server directory '" + dir.getName() + "' already exists.");
    }
    validateServerDirectoryPath(null, dir.getDirectoryPath());
    directories.put(dir.getName(), dir);
  }

  public void registerDirectories(ServerDirectory[] dirs) throws AdminException {
    for (ServerDirectory d : dirs) {
      registerDirectory(d);
    }
  }

  public void editDirectory(ServerDirectory dir) throws AdminException {
    if (!directories.containsKey(dir.getName())) {
      throw new AdminException("Server directory '" + dir.getName() + "' does not exist.");
    }
    validateServerDirectoryPath(null, dir.getDirectoryPath());
    directories.put(dir.getName(), dir);
  }

  public void unregisterDirectory(String name) throws AdminException {
    if (directories.remove(name) == null) {
      throw new AdminException("Server directory '" + name + "' does not exist.");
    }
  }

  public WebAdaptor[] getAllWebAdaptors() throws AdminException {
    return webAdaptors.values().toArray(new WebAdaptor[0]);
  }

  /** The web adaptor with this id (in any case), or null. */
  public WebAdaptor getWebAdaptor(String id) {
    return webAdaptors.get(id.toLowerCase());
  }

  /** Registers (or replaces) the web adaptor and returns the config it is to use. */
  public WebAdaptorConfig registerWebAdaptor(WebAdaptor webAdaptor) throws AdminException {
    webAdaptors.put(webAdaptor.getId().toLowerCase(), webAdaptor);
    return webAdaptorConfig;
  }

  public void unregisterWebAdaptor(String id) throws AdminException {
    if (webAdaptors.remove(id.toLowerCase()) == null) {
      throw new AdminException("Web adaptor '" + id + "' is not registered.");
    }
  }

  public WebAdaptorConfig getWebAdaptorConfig() {
    return webAdaptorConfig;
  }

  public void updateWebAdaptorConfig(WebAdaptorConfig config) throws AdminException {
    this.webAdaptorConfig = config;
  }

  public DeploymentConfig getDeploymentConfig() {
    return deploymentConfig;
  }

  public void setDeploymentConfig(DeploymentConfig deploymentConfig) {
    this.deploymentConfig = deploymentConfig;
  }

  public Event[] getAllEvents() {
    return events.toArray(new Event[0]);
  }
}
