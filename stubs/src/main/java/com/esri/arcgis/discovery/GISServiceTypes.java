// Stand-in for the GIS server platform: the built-in service types.
package com.esri.arcgis.discovery;

public enum GISServiceTypes {
  MapServer,
  ImageServer
}
