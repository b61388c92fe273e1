// Stand-in for the GIS server platform: the site's folders and services, held in memory. The
// root folder "/" always exists; a null or empty folder name means the root too.
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.search.DataSources;
import com.esri.arcgis.discovery.admin.services.search.IndexingStatus;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.services.startup.ServiceSummary;
import com.esri.arcgis.discovery.json.JSONObject;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServiceManager {
  private static final String ROOT = "/";

  /** A service and what the site keeps beside its configuration. */
  private static class Entry {
    Service service;
    State state = State.STOPPED;
    DataSources dataSources;
    ServiceItemInfo itemInfo;
    final Map<String, byte[]> itemFiles = new HashMap<>();

    Entry(Service service) {
      this.service = service;
    }
  }

  private final Map<String, Folder> folders = new LinkedHashMap<>();
  private final Map<String, Map<String, Entry>> services = new HashMap<>();

  public ServiceManager() {
    folders.put(ROOT, new Folder(ROOT));
    services.put(ROOT, new LinkedHashMap<>());
  }

  private static String key(String folder) {
    boolean root = folder == null || folder.isEmpty() || folder.equals(ROOT);
    return root ? ROOT : folder.toLowerCase(Locale.ROOT);
  }

  private static String key(String name, String type) {
    return (name + "." + type).toLowerCase(Locale.ROOT);
  }

  private Map<String, Entry> folderServices(String folder) throws AdminException {
    Map<String, Entry> m = services.get(key(folder));
    if (m == null) {
      throw new AdminException("Folder '" + folder + "' does not exist.");
    }
    return m;
  }

  private Entry entry(String folder, String name, String type) throws AdminException {
    Entry e = folderServices(folder).get(key(name, type));
    if (e == null) {
      throw new AdminException(
          "Service '" + new FQServiceName(folder, name, type) + "' does not exist.");
    }
    return e;
  }

  private Entry entry(FQServiceName n) throws AdminException {
    return entry(n.getFolderName(), n.getServiceName(), n.getType());
  }

  public synchronized Folder[] getAllFolders() {
    return folders.values().toArray(new Folder[0]);
  }

  /** The folder, or null when there is none of that name. */
  public synchronized Folder getFolder(String name) {
    return folders.get(key(name));
  }

  public synchronized void createFolder(Folder folder) throws AdminException {
    String k = key(folder.getName());
    if (folders.containsKey(k)) {
      throw new AdminException("Folder '" + folder.getName() + "' already exists.");
    }
    folders.put(k, folder);
    services.put(k, new LinkedHashMap<>());
  }

  public synchronized void editFolder(Folder folder) throws AdminException {
    folderServices(folder.getName());
    folders.put(key(folder.getName()), folder);
  }

  /** Deletes a folder with its services and their permissions; the root folder stays. */
  public synchronized void deleteFolder(String name) throws AdminException {
    if (key(name).equals(ROOT)) {
      throw new AdminException("The root folder cannot be deleted.");
    }
    folderServices(name);
    folders.remove(key(name));
    services.remove(key(name));
    SiteManager.getInstance().getPermissionManager().removePermissions(new Resource(name));
  }

  public synchronized Service[] getAllServices(String folder) throws AdminException {
    List<Service> r = new ArrayList<>();
    for (Entry e : folderServices(folder).values()) {
      r.add(e.service);
    }
    return r.toArray(new Service[0]);
  }

  /** As getAllServices: no portal shares services here, so none are hidden from the user. */
  public Service[] getAllServicesInFederatedMode(String folder, Privilege privilege,
      String userName) throws AdminException {
    return getAllServices(folder);
  }

  /** The service, or null when the folder or the service does not exist. */
  public synchronized Service getService(String folder, String name, String type) {
    Map<String, Entry> m = services.get(key(folder));
    Entry e = m == null ? null : m.get(key(name, type));
    return e == null ? null : e.service;
  }

  /** As getService: no portal shares services here, so none is hidden from the user. */
  public Service getServiceInFederatedMode(String folder, String name, String type,
      Privilege privilege, String userName) {
    return getService(folder, name, type);
  }

  /** The services of a cluster, by the name of their folder; those in no cluster are the default cluster's. */
  public Map<String, Service[]> getAllServicesForCluster(String clusterName) throws AdminException {
    // read before this manager's lock: ClusterManager takes its lock and then this one
    String defaultCluster = SiteManager.getInstance().getClusterManager().getDefaultCluster().getClusterName();
    synchronized (this) {
      return servicesOfCluster(clusterName, defaultCluster);
    }
  }

  private Map<String, Service[]> servicesOfCluster(String clusterName, String defaultCluster) {
    Map<String, Service[]> r = new LinkedHashMap<>();
    for (Map.Entry<String, Map<String, Entry>> f : services.entrySet()) {
      List<Service> l = new ArrayList<>();
      for (Entry e : f.getValue().values()) {
        String cluster = e.service.getClusterName() == null ? defaultCluster : e.service.getClusterName();
        if (clusterName.equalsIgnoreCase(cluster)) {
          l.add(e.service);
        }
      }
      if (!l.isEmpty()) {
        r.put(folders.get(f.getKey()).getName(), l.toArray(new Service[0]));
      }
    }
    return r;
  }

  /** Adds a stopped service; one of the same name and type is an error unless replace. */
  public synchronized void createService(String folder, Service service, boolean replace)
      throws AdminException {
    if (service.getName() == null || service.getType() == null) {
      throw new AdminException("A service needs a name and a type.");
    }
    Map<String, Entry> m = folderServices(folder);
    String k = key(service.getName(), service.getType());
    if (m.containsKey(k) && !replace) {
      throw new AdminException(
          "Service '" + service.toFQServiceName(folder) + "' already exists.");
    }
    m.put(k, new Entry(service));
  }

  /** Replaces the configuration of a service, which stops it. */
  public synchronized void editService(String folder, Service service) throws AdminException {
    Entry e = entry(folder, service.getName(), service.getType());
    e.service = service;
    e.state = State.STOPPED;
  }

  /**
   * Edits the service and starts it when so configured, as a job; returns the job's id. The job
   * keeps the startup results only when the service did not start, as the servlets report them.
   */
  public synchronized String editServiceAsync(String folder, Service service) {
    return SiteManager.getInstance().getAsyncJobsManager().runJob("editService", () -> {
      editService(folder, service);
      List<FQServiceName> names = Collections.singletonList(service.toFQServiceName(folder));
      if (service.getConfiguredState() != State.STARTED) {
        return null;
      }
      Map<String, ServiceStartupResult> r = startServices(names);
      return r.values().iterator().next().getState(null) == ServiceStartupState.STARTED ? null : r;
    });
  }

  /**
   * Renames a service, moving its permissions to the new name; returns how its restart went when it
   * was running, else null.
   */
  public synchronized ServiceStartupResult renameService(String folder, String name, String type,
      String newName) throws AdminException {
    Map<String, Entry> m = folderServices(folder);
    Entry e = entry(folder, name, type);
    if (m.containsKey(key(newName, type))) {
      throw new AdminException(
          "Service '" + new FQServiceName(folder, newName, type) + "' already exists.");
    }
    m.remove(key(name, type));
    e.service = e.service.renamed(newName);
    m.put(key(newName, type), e);
    SiteManager.getInstance().getPermissionManager().movePermissions(
        new Resource(folder, name, type), new Resource(folder, newName, type));
    if (e.state != State.STARTED) {
      return null;
    }
    String fq = new FQServiceName(folder, newName, type).toString();
    return new ServiceStartupResult(fq, ServiceStartupState.STARTED);
  }

  /** Deletes the services with their permissions. */
  public synchronized void deleteServices(List<FQServiceName> names) throws AdminException {
    for (FQServiceName n : names) {
      entry(n);
      folderServices(n.getFolderName()).remove(key(n.getServiceName(), n.getType()));
      SiteManager.getInstance().getPermissionManager().removePermissions(
          new Resource(n.getFolderName(), n.getServiceName(), n.getType()));
    }
  }

  /** Starts the services and configures them to run; the results are keyed by their full names. */
  public synchronized Map<String, ServiceStartupResult> startServices(List<FQServiceName> names)
      throws AdminException {
    Map<String, ServiceStartupResult> r = new LinkedHashMap<>();
    for (FQServiceName n : names) {
      setState(entry(n), State.STARTED);
      r.put(n.toString(), new ServiceStartupResult(n.toString(), ServiceStartupState.STARTED));
    }
    return r;
  }

  /** Stops the services and configures them to stay stopped. */
  public synchronized void stopServices(List<FQServiceName> names) throws AdminException {
    for (FQServiceName n : names) {
      setState(entry(n), State.STOPPED);
    }
  }

  /** Puts the service in the state and configures it to be in it. */
  private static void setState(Entry e, State state) {
    e.service = Service.fromJSONString(
        e.service.toJSON(false).put("configuredState", state.name()).toString());
    e.state = state;
  }

  /** Deploys the services on this machine, starting them when start. */
  public synchronized void deployServicesLocal(List<FQServiceName> names, boolean start)
      throws AdminException {
    for (FQServiceName n : names) {
      Entry e = entry(n);
      if (start) {
        e.state = State.STARTED;
      }
    }
  }

  /** Takes the services off this machine, which stops them here; their configuration stays. */
  public synchronized void undeployServicesLocal(List<FQServiceName> names)
      throws AdminException {
    for (FQServiceName n : names) {
      entry(n).state = State.STOPPED;
    }
  }

  /** Its configured state and the state it is in. */
  public synchronized Status getServiceStatus(String folder, String name, String type)
      throws AdminException {
    Entry e = entry(folder, name, type);
    return new Status(e.service.getConfiguredState(), e.state);
  }

  /** Statistics per machine of the service's instances: none run in the stand-in. */
  public synchronized ServiceStatInfo[] getServiceStats(String folder, String name, String type)
      throws AdminException {
    entry(folder, name, type);
    return new ServiceStatInfo[0];
  }

  /**
   * For each named service (all of the folder when none are named; a name without a folder is
   * in this one), the values of the given top-level keys of its configuration.
   */
  public synchronized ServiceSummary[] generateServicesSummary(String folder,
      FQServiceName[] names, String[] parameters) throws AdminException {
    List<FQServiceName> l = new ArrayList<>(Arrays.asList(names));
    if (l.isEmpty()) {
      for (Service s : getAllServices(folder)) {
        l.add(s.toFQServiceName(folder));
      }
    }
    List<ServiceSummary> r = new ArrayList<>();
    for (FQServiceName n : l) {
      String f = n.getFolderName() == null ? folder : n.getFolderName();
      JSONObject config = entry(f, n.getServiceName(), n.getType()).service.toJSON(false);
      JSONObject values = new JSONObject();
      for (String p : parameters) {
        if (config.has(p)) {
          values.put(p, config.get(p));
        }
      }
      r.add(new ServiceSummary(new FQServiceName(f, n.getServiceName(), n.getType()), values));
    }
    return r.toArray(new ServiceSummary[0]);
  }

  /** The data sources registered with the search service of that name, or null. */
  public synchronized DataSources getSearchServiceDataSources(String folder, String name)
      throws AdminException {
    for (Entry e : folderServices(folder).values()) {
      if (e.service.getName().equalsIgnoreCase(name) && e.dataSources != null) {
        return e.dataSources;
      }
    }
    return null;
  }

  public synchronized void registerSearchServiceDataSources(String folder, String name,
      String type, DataSources dataSources) throws AdminException {
    entry(folder, name, type).dataSources = dataSources;
  }

  public synchronized IndexingStatus getSearchServiceIndexingStatus(String folder, String name,
      String type) throws AdminException {
    return new IndexingStatus(entry(folder, name, type).dataSources);
  }

  /** Its item description, or null. */
  public synchronized ServiceItemInfo getServiceItemInfo(String folder, String name, String type)
      throws AdminException {
    return entry(folder, name, type).itemInfo;
  }

  /** Stores the item description; its thumbnail goes among the item files at its path. */
  public synchronized void updateServiceItemInfo(String folder, String name, String type,
      ServiceItemInfo info) throws AdminException {
    Entry e = entry(folder, name, type);
    e.itemInfo = info;
    if (info != null && info.getThumbnailData() != null) {
      e.itemFiles.put(info.getThumbnailPath(), info.getThumbnailData());
    }
  }

  /** Removes the item description with its files. */
  public synchronized void deleteServiceItemInfo(String folder, String name, String type)
      throws AdminException {
    Entry e = entry(folder, name, type);
    e.itemInfo = null;
    e.itemFiles.clear();
  }

  /** Stores a file with the item description, at itemFolder/fileName. */
  public synchronized void uploadServiceItem(String folder, String name, String type,
      String itemFolder, String fileName, InputStream in) throws AdminException {
    Entry e = entry(folder, name, type);
    try {
      e.itemFiles.put(itemFolder + File.separator + fileName, in.readAllBytes());
    } catch (IOException ex) {
      throw new AdminException("Could not read the uploaded file " + fileName + ".", ex);
    }
  }

  /** A file stored with the item description, by its relative path, or null. */
  public synchronized ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(
      String folder, String name, String type, String path) throws AdminException {
    byte[] data = entry(folder, name, type).itemFiles.get(path);
    return data == null ? null : new ServiceItemInfo.UploadContent(new File(path).getName(), data);
  }

  /** Publishing to a portal: no portal is reachable from the stand-in. */
  public void refreshServiceItemsInPortal(String folder, Service service) throws AdminException {
    throw new AdminException("No portal is reachable to refresh the items of "
        + service.toFQServiceName(folder) + ".");
  }

  public void federate() throws AdminException {
    throw new AdminException("No portal is reachable to federate the services with.");
  }

  public void unfederate() throws AdminException {
    throw new AdminException("No portal is reachable to unfederate the services from.");
  }
}
