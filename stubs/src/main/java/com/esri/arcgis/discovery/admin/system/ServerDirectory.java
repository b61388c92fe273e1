// Stand-in for the GIS server platform: a named folder the site keeps its files in.
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;

public class ServerDirectory {
  private final String name;
  private final String directoryPath;
  private final ServerDirectoryType directoryType;
  private String description;
  private String virtualPath;
  private ServerDirectoryCleanupMode cleanupMode = ServerDirectoryCleanupMode.NONE;
  private long maxFileAge;

  public ServerDirectory(String name, String directoryPath, ServerDirectoryType directoryType) {
    this.name = name;
    this.directoryPath = directoryPath;
    this.directoryType = directoryType;
  }

  public String getName() {
    return name;
  }

  public String getDirectoryPath() {
    return directoryPath;
  }

  public ServerDirectoryType getDirectoryType() {
    return directoryType;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setVirtualPath(String virtualPath) {
    this.virtualPath = virtualPath;
  }

  public ServerDirectoryCleanupMode getCleanupMode() {
    return cleanupMode;
  }

  public void setCleanupMode(ServerDirectoryCleanupMode cleanupMode) {
    this.cleanupMode = cleanupMode;
  }

  /** Maximum file age in minutes. */
  public long getMaxFileAge() {
    return maxFileAge;
  }

  public void setMaxFileAge(long maxFileAge) {
    this.maxFileAge = maxFileAge;
  }

  /** In cleanup mode MAX_FILE_AGE, deletes each file the folder holds that is older than the maximum file age. */
  public void clean() {
    if (cleanupMode != ServerDirectoryCleanupMode.MAX_FILE_AGE) {
      return;
    }
    clean(new File(directoryPath), System.currentTimeMillis() - maxFileAge * 60000L);
  }

  /**
   * Deletes what dir holds, file by file, that is older than cutoff; a folder goes only once empty,
   * and the site's own folders are left whole.
   */
  private static void clean(File dir, long cutoff) {
    File[] files = dir.listFiles();
    if (files != null) {
      for (File f : files) {
        if (!keptBySite(f)) {
          long modified = f.lastModified(); // before cleaning inside, which makes a folder look new
          clean(f, cutoff);
          if (modified < cutoff) {
            f.delete();
          }
        }
      }
    }
  }

  /** Whether f is, or holds, the folder of a server directory of the site. */
  private static boolean keptBySite(File f) {
    for (ServerDirectory d : SiteManager.getInstance().getSystemManager().getAllDirectories()) {
      if (new File(d.directoryPath).getAbsoluteFile().toPath().startsWith(f.getAbsoluteFile().toPath())) {
        return true;
      }
    }
    return false;
  }

  public static JSONObject toJSON(ServerDirectory dir) {
    return new JSONObject().put("name", dir.name).put("path", dir.directoryPath)
        .put("type", dir.directoryType.name()).put("description", dir.description)
        .put("virtualPath", dir.virtualPath).put("cleanupMode", dir.cleanupMode.name())
        .put("maxFileAge", dir.maxFileAge);
  }

  public static JSONObject toJSON(ServerDirectory[] dirs) {
    JSONArray array = new JSONArray();
    for (ServerDirectory d : dirs) {
      array.put(toJSON(d));
    }
    return new JSONObject().put("directories", array);
  }

  public static ServerDirectory fromJSONString(String json) {
    JSONObject o = new JSONObject(json);
    ServerDirectory d = new ServerDirectory(o.getString("name"), o.getString("path"),
        ServerDirectoryType.valueOf(o.getString("type")));
    d.description = o.optString("description", null);
    d.virtualPath = o.optString("virtualPath", null);
    d.cleanupMode = ServerDirectoryCleanupMode.valueOf(o.optString("cleanupMode", "NONE"));
    d.maxFileAge = o.optLong("maxFileAge");
    return d;
  }
}
