// Stand-in for the GIS server platform: facts about the installed platform, its version.
package com.esri.arcgis.discovery.admin.site;

public class SiteInfo {
  private static final SiteInfo INSTANCE = new SiteInfo("1.0");

  private final String version;

  private SiteInfo(String version) {
    this.version = version;
  }

  public static SiteInfo getInstance() {
    return INSTANCE;
  }

  public String getCurrentVersion() {
    return version;
  }

  public double getCurrentVersionAsDouble() {
    return Double.parseDouble(version);
  }
}
