// Stand-in for the GIS server platform: the REST handler's settings, held in memory. The
// stand-in keeps no REST response cache, so clearing one always succeeds.
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RestConfigManager {
  /** The setting that turns the services directory on or off. */
  private static final String SERVICES_DIRECTORY_ENABLED = "servicesDirectoryEnabled";

  /** The handler settings; at first only the services directory, enabled. */
  private static Map<String, Object> config;

  static {
    reset();
  }

  /** Gives the handler the settings a new site starts with: only the services directory, enabled. */
  public static void reset() {
    config = new HashMap<>(Map.of(SERVICES_DIRECTORY_ENABLED, "true"));
  }

  /** A copy of the handler settings. */
  @SuppressWarnings("unchecked")
  public static <V> Map<String, V> getHandlerConfigParams() throws AdminException {
    return new HashMap<>((Map<String, V>) config);
  }

  public static void setHandlerConfigParams(Map<String, ?> params) throws AdminException {
    config = new HashMap<>(params);
  }

  public static void enableServicesDirectory(boolean enabled) throws AdminException {
    config.put(SERVICES_DIRECTORY_ENABLED, String.valueOf(enabled));
  }

  /** On this machine only; the stand-in has one machine, so it is the same setting. */
  public static void enableServicesDirectoryLocal(boolean enabled, String machineName)
      throws AdminException {
    enableServicesDirectory(enabled);
  }

  public static boolean clearRestCache(String scope, String key, String region)
      throws AdminException {
    return true;
  }

  /** Returns what was cleared. */
  public static JSONObject clearLocalRestCache(String scope, String key, String region,
      String machineName) throws AdminException {
    return new JSONObject().put("scope", scope).put("key", key).put("region", region);
  }

  public static void clearLocalRestDataSourcesCache(String url) throws AdminException {
    // no data source cache is kept
  }

  public static void reinitializeRestLocal() throws AdminException {
    // the settings live in memory only; there is nothing to reload
  }
}
