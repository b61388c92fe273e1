// Stand-in for the GIS server platform: the extension files registered with the site. A file
// is an uploaded item whose content is a JSON array of extension types; registering it on this
// machine adds its types to the TypeManager.
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class ExtensionManager {
  private final Map<String, ExtensionTypeInfo[]> files = new LinkedHashMap<>();

  public synchronized String[] getAllExtensionFilenames() {
    return files.keySet().toArray(new String[0]);
  }

  public synchronized ExtensionTypeInfo[] getExtensionsInFile(String filename)
      throws AdminException {
    ExtensionTypeInfo[] infos = files.get(filename);
    if (infos == null) {
      throw new AdminException("No extension file '" + filename + "' is registered.");
    }
    return infos.clone();
  }

  /** Registers the file of an uploaded item, and its types on this machine when deploy. */
  public synchronized void registerExtension(String itemID, boolean deploy)
      throws AdminException {
    Item item = SiteManager.getInstance().getUploadsManager().getItem(itemID);
    if (files.containsKey(item.getItemName())) {
      throw new AdminException("Extension file '" + item.getItemName() + "' is registered.");
    }
    store(item, deploy);
  }

  /** Replaces a registered file by the uploaded item of the same name. */
  public synchronized void updateExtension(String itemID) throws AdminException {
    Item item = SiteManager.getInstance().getUploadsManager().getItem(itemID);
    undeploy(getExtensionsInFile(item.getItemName()));
    store(item, true);
  }

  /** Unregisters the file that holds the type of that name, with all its types. */
  public synchronized void unregisterExtension(String typeName) throws AdminException {
    for (Map.Entry<String, ExtensionTypeInfo[]> f : files.entrySet()) {
      for (ExtensionTypeInfo info : f.getValue()) {
        if (info.getName().equalsIgnoreCase(typeName)) {
          undeploy(f.getValue());
          files.remove(f.getKey());
          return;
        }
      }
    }
    throw new AdminException("No registered extension has the type '" + typeName + "'.");
  }

  /** Adds an extension type, given as its JSON, on this machine. */
  public void registerExtensionLocal(String extensionJSON) {
    TypeManager.getTypeManager().addExtensionType(
        ExtensionTypeInfo.fromJSON(new JSONObject(extensionJSON)));
  }

  /** Removes an extension type, given as its JSON, from this machine. */
  public void unregisterExtensionLocal(String extensionJSON) {
    undeploy(ExtensionTypeInfo.fromJSON(new JSONObject(extensionJSON)));
  }

  private static void undeploy(ExtensionTypeInfo... infos) {
    for (ExtensionTypeInfo i : infos) {
      TypeManager.getTypeManager().removeExtensionType(i.getName(), i.getServiceType());
    }
  }

  private void store(Item item, boolean deploy) throws AdminException {
    JSONArray a;
    try {
      a = new JSONArray(Files.readString(
          new File(item.getPathOnServer(), item.getItemName()).toPath()));
    } catch (IOException e) {
      throw new AdminException("Could not read extension file '" + item.getItemName() + "'.", e);
    }
    ExtensionTypeInfo[] infos = new ExtensionTypeInfo[a.length()];
    for (int i = 0; i < infos.length; i++) {
      infos[i] = ExtensionTypeInfo.fromJSON(a.getJSONObject(i));
      if (deploy) {
        TypeManager.getTypeManager().addExtensionType(infos[i]);
      }
    }
    files.put(item.getItemName(), infos);
  }
}
