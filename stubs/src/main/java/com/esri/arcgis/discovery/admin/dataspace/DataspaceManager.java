// Stand-in for the GIS server platform: the dataspace, the items registered with the site, held
// in memory by path (without case), and the levels above them, which lookups and the root list
// give too. Credentials in items are kept as given.
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class DataspaceManager {
  private final Map<String, DataItem> items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private String dataStoreConnection;


  /**
   * The registered item at path, else the level at path above registered items (in their case), as
   * an item of its own; null when there is neither.
   */
  public synchronized DataItem findItemByPath(String path) {
    DataItem item = items.get(path);
    if (item != null) {
      return item.handle();
    }
    for (DataItem i : findItems(DataItemFilter.newAncestorFilter(path, null))) {
      return DataItem.level(i.getPath().substring(0, path.length()));
    }
    return null;
  }

  public synchronized Collection<DataItem> findItems(DataItemFilter filter) {
    List<DataItem> found = new ArrayList<>();
    for (DataItem i : items.values()) {
      if (filter.accepts(i)) {
        found.add(i);
      }
    }
    return found;
  }

  /** Adds the items under path (of the given types, or all when null) to out. */
  public void getAllItems(String path, Collection<String> types, List<DataItem> out) {
    out.addAll(findItems(DataItemFilter.newAncestorFilter(path, types)));
  }

  /** The items at the top of the dataspace: registered ones and the levels above registered items. */
  public synchronized Collection<DataItem> getRootItems() {
    Map<String, DataItem> top = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (String p : items.keySet()) {
      String root = p.indexOf('/', 1) < 0 ? p : p.substring(0, p.indexOf('/', 1));
      top.putIfAbsent(root, findItemByPath(root));
    }
    return top.values();
  }

  public JSONObject toRootItemsJson() {
    JSONArray a = new JSONArray();
    for (DataItem i : getRootItems()) {
      a.put(i.getPath());
    }
    return new JSONObject().put("rootItems", a);
  }

  /** Registers the item, giving it an id when it has none. */
  public synchronized DataItemRegisterResult registerItem(DataItem item) {
    if (items.containsKey(item.getPath())) {
      return DataItemRegisterResult.ITEM_EXISTS;
    }
    if (item.getId() == null) {
      item.setId(UUID.randomUUID().toString());
    }
    items.put(item.getPath(), item);
    return DataItemRegisterResult.SUCCESS;
  }

  public synchronized DataItemUnregisterResult unregisterItem(String path) {
    return items.remove(path) == null ? DataItemUnregisterResult.ITEM_NOT_FOUND
        : DataItemUnregisterResult.SUCCESS;
  }

  /** Replaces the registered item at the item's path, keeping its id. */
  public synchronized void editItem(DataItem item) throws AdminException {
    DataItem old = items.get(item.getPath());
    if (old == null) {
      throw new AdminException("No data item is registered at '" + item.getPath() + "'.");
    }
    item.setId(old.getId());
    items.put(old.getPath(), item);
  }

  /** The item with its credentials readable; they are kept as given, so it is the item itself. */
  public DataItem decryptCredentials(DataItem item) {
    return item;
  }

  public ConfigStore getConfigStore() throws AdminException {
    return SiteManager.getInstance().getConfigStore();
  }

  /** Keeps the connection to the site's managed database, as this machine is to use it. */
  public synchronized void updateDataStoreConnectionLocal(String connection) throws AdminException {
    this.dataStoreConnection = connection;
  }

  /**
   * Validates the item on the machine: an item whose info names a path (a folder) is valid when
   * that folder exists; all machines are this host.
   */
  public DataItemValidationResult validateItem(DataItem item, ServerMachine machine)
      throws AdminException {
    String dir = item.getInfo().optString("path", null);
    if (dir != null && !new File(dir).isDirectory()) {
      return new DataItemValidationResult(item.getPath(), false,
          "Folder '" + dir + "' is not reachable from machine " + machine.getMachineName() + ".");
    }
    return new DataItemValidationResult(item.getPath(), true, "The item is valid.");
  }

  public List<DataItemValidationResult> validateAllItems(ServerMachine machine) throws AdminException {
    List<DataItemValidationResult> results = new ArrayList<>();
    for (DataItem i : findItems(DataItemFilter.newAncestorFilter("/", null))) {
      results.add(validateItem(i, machine));
    }
    return results;
  }

  public List<DataItemValidationResult> validateAllItemsLocal() throws AdminException {
    return validateAllItems(new ServerMachine(ServerMachineManager.getLocalMachineName()));
  }

  public static DataItemValidationResult validateItemLocal(DataItem item) throws AdminException {
    return SiteManager.getInstance().getDataspaceManager()
        .validateItem(item, new ServerMachine(ServerMachineManager.getLocalMachineName()));
  }

  /** The machine of the data store item (its info lists machines by name and role) in that role. */
  private static String machineInRole(DataItem item, String role) {
    JSONArray machines = item.getInfo().optJSONArray("machines");
    for (int i = 0; machines != null && i < machines.length(); i++) {
      JSONObject m = machines.getJSONObject(i);
      if (role.equalsIgnoreCase(m.optString("role"))) {
        return m.optString("name", null);
      }
    }
    return null;
  }

  public static String getPrimaryMachine(DataItem item) {
    return machineInRole(item, "PRIMARY");
  }

  public static String getStandbyMachine(DataItem item) {
    return machineInRole(item, "STANDBY");
  }
}
