// Stand-in for the GIS server platform: the state of a service, machine or platform service.
package com.esri.arcgis.discovery.admin;

public enum State {
  STARTED, STOPPED
}
