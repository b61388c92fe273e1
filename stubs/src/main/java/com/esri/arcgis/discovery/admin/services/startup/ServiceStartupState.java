// Stand-in for the GIS server platform: how the start of a service went.
package com.esri.arcgis.discovery.admin.services.startup;

public enum ServiceStartupState {
  STARTED,
  STARTED_WITH_ERRORS
}
