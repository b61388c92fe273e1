// Stand-in for the GIS server platform: holds this machine's connection to the configuration store.
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.util.PathFinder;
import java.io.File;

public final class ConfigStoreFactory {
  private static ConfigStoreConnection connection;

  /** The connection in use, or null when the machine has none. */
  public static synchronized ConfigStoreConnection getConfigStoreConnection() {
    return connection;
  }

  public static synchronized void setConfigStoreConnection(ConfigStoreConnection conn) {
    connection = conn;
  }

  public static synchronized void deleteConfigStoreConnection() {
    connection = null;
  }

  /** A file-system store in the config-store folder of the home directory, made when create is set. */
  public static ConfigStoreConnection getDefaultConnection(boolean create) {
    File dir = new File(PathFinder.getHomeDir(), "config-store");
    if (create) {
      dir.mkdirs();
    }
    ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
    conn.setConnectionString(dir.getPath());
    return conn;
  }
}
