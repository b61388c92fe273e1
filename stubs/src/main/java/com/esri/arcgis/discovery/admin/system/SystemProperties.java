// Stand-in for the GIS server platform: the site's system properties, a flat JSON object of
// name/value pairs.
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;

public class SystemProperties extends JSONObject {
  /** The property that turns off browser caching of admin directory pages. */
  private static final String DISABLE_ADMIN_DIRECTORY_CACHE = "disableAdminDirectoryCache";

  public SystemProperties() {
  }

  public SystemProperties(String json) {
    super(json);
  }

  /** Values must be plain strings, numbers or booleans. */
  public void validate() throws AdminException {
    for (String key : keySet()) {
      Object value = get(key);
      if (!(value instanceof String || value instanceof Number || value instanceof Boolean)) {
        throw new AdminException("System property '" + key + "' must be a string, number or boolean.");
      }
    }
  }

  /** Whether the site's properties ask for admin directory pages not to be cached. */
  public static boolean checkDisableAdminDirectoryCache() {
    try {
      return SiteManager.getInstance().getSystemManager().getProperties()
          .optBoolean(DISABLE_ADMIN_DIRECTORY_CACHE);
    } catch (AdminException e) {
      return false;
    }
  }
}
