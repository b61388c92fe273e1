// Stand-in for the GIS server platform: fully qualified service names.
package com.esri.arcgis.discovery.util;

public final class ServiceNameBuilder {

  /** folder/name.type, without the folder for the root folder (null, "" or "/"). */
  public static String buildFQServiceName(String folder, String name, String type) {
    return prefix(folder) + name + "." + type;
  }

  /** folder/name:type, without the folder for the root folder. */
  public static String buildClassicFQServiceName(String folder, String name, String type) {
    return prefix(folder) + name + ":" + type;
  }

  private static String prefix(String folder) {
    return folder == null || folder.isEmpty() || folder.equals("/") ? "" : folder + "/";
  }
}
