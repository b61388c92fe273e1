// Stand-in for the GIS server platform: the file format a site export is written in.
package com.esri.arcgis.discovery.admin.site;

public enum ExportFormat {
  ZIP
}
