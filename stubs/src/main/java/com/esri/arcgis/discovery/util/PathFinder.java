// Stand-in for the GIS server platform: where its folders are, all under the system property
// discovery.home (default target/discovery-home).
package com.esri.arcgis.discovery.util;

import java.io.File;

public final class PathFinder {

  /** The home folder of all others. */
  public static String getHomeDir() {
    return new File(System.getProperty("discovery.home", "target/discovery-home")).getAbsolutePath();
  }

  private static String dir(String name, boolean create) {
    File f = new File(getHomeDir(), name);
    if (create) {
      f.mkdirs();
    }
    return f.getAbsolutePath();
  }

  public static String getDefaultLogHomeDir() {
    return dir("logs", false);
  }

  public static String getDefaultStatsDir() {
    return dir("statistics", false);
  }

  public static String getEtcDir(boolean create) {
    return dir("etc", create);
  }

  public static String getPidsDir(boolean create) {
    return dir("pids", create);
  }

  public static String getWebServerHomeDir(boolean create) {
    return dir("webserver", create);
  }
}
