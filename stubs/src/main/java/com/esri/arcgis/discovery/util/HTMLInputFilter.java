// Stand-in for the GIS server platform: keeps HTML markup out of request input.
package com.esri.arcgis.discovery.util;

public class HTMLInputFilter {

  /** The input with its angle brackets escaped, so no tag survives; other text is kept. */
  public String filter(String input) {
    return input.replace("<", "&lt;").replace(">", "&gt;");
  }
}
