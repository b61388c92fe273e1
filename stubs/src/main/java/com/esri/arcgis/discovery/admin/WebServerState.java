// Stand-in for the GIS server platform: the state of the web server after a site operation.
package com.esri.arcgis.discovery.admin;

public enum WebServerState {
  RUNNING, STARTING
}
