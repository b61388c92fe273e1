// Stand-in for the GIS server platform: one step reported by a site import.
package com.esri.arcgis.discovery.admin.site;

public class ImportOpMsg {
  private final String message;

  public ImportOpMsg(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
