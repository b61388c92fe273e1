// Stand-in for the GIS server platform: the built-in service extension types, each with the
// service types it extends (as the admin layer pairs them).
package com.esri.arcgis.discovery;

public enum GISServiceExtensionTypes {
  WMSServer(GISServiceTypes.MapServer, GISServiceTypes.ImageServer),
  WCSServer(GISServiceTypes.ImageServer),
  FeatureServer(GISServiceTypes.MapServer);

  private final GISServiceTypes[] serviceTypes;

  GISServiceExtensionTypes(GISServiceTypes... serviceTypes) {
    this.serviceTypes = serviceTypes;
  }

  public GISServiceTypes[] getServiceTypes() {
    return serviceTypes.clone();
  }
}
