// Stand-in for the GIS server platform: what a permission applies to, as a path below the root
// folder: "" (root), "folder", "folder/service.Type" or "service.Type".
package com.esri.arcgis.discovery.admin.security;

public class Resource {
  private final String path;

  /** A folder, or any resource by its path. */
  public Resource(String folderOrPath) {
    path = folderOrPath == null ? "" : folderOrPath.replaceAll("^/+|/+$", "");
  }

  /** A service in a folder; a folder when serviceName is null. */
  public Resource(String folderName, String serviceName, String serviceType) {
    this(serviceName == null ? folderName
        : new Resource(folderName).path + "/" + serviceName + "." + serviceType);
  }

  public String getPath() {
    return path;
  }

  public String getChildURLAsNullIfRoot() {
    return path.isEmpty() ? null : path;
  }

  /** The enclosing resource's path, null for the root. */
  String getParentPath() {
    return path.isEmpty() ? null : path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
  }

  boolean contains(Resource other) {
    return !other.path.equalsIgnoreCase(path)
        && (path.isEmpty() || other.path.regionMatches(true, 0, path + "/", 0, path.length() + 1));
  }
}
