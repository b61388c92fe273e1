// Stand-in for the GIS server platform: names of admin operations that appear in resource URLs.
package com.esri.arcgis.discovery.admin;

public final class AdminOperations {
  public static final String STAT_CONFIG_EDIT = "edit";
}
