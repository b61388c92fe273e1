package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.admin.services.Folder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What the web services handler keeps between requests: named properties and the folders it has looked up. */
public final class Cache {
  private static final Map<String, Object> PROPERTIES = new ConcurrentHashMap<String, Object>();
  private static final Map<String, Folder> FOLDERS = new ConcurrentHashMap<String, Folder>();

  private Cache() {
  }

  public static Object getProperty(String key) {
    return PROPERTIES.get(key);
  }

  public static void setProperty(String key, Object value) {
    PROPERTIES.put(key, value);
  }

  /** The folder cached under the name, "/" (or "") for the root folder. */
  public static Folder getFolder(String name) {
    return FOLDERS.get(key(name));
  }

  public static void putFolder(Folder folder) {
    FOLDERS.put(key(folder.getName()), folder);
  }

  private static String key(String name) {
    String trimmed = name == null ? "" : name.replaceAll("^/+|/+$", "");
    return trimmed.isEmpty() ? "/" : trimmed;
  }
}
