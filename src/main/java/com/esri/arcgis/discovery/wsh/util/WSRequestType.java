package com.esri.arcgis.discovery.wsh.util;

/**
 * The kinds of request the web services handler takes. The service types carry the name that stands for them in a
 * request path (for example MapServer); the dispatcher forwards each kind to the servlet named after the constant.
 */
public enum WSRequestType {
  CATALOG(null),
  ADMIN(null),
  TILE(null),
  MAPSERVER("MapServer"),
  FEATURESERVER("FeatureServer"),
  IMAGESERVER("ImageServer"),
  GEOCODESERVER("GeocodeServer"),
  GEOMETRYSERVER("GeometryServer"),
  GPSERVER("GPServer"),
  GLOBESERVER("GlobeServer");

  private final String pathName;

  WSRequestType(String pathName) {
    this.pathName = pathName;
  }

  /** The service type a path segment names, or null when it names none. */
  public static WSRequestType fromPathName(String segment) {
    for (WSRequestType type : values()) {
      if (type.pathName != null && type.pathName.equalsIgnoreCase(segment)) {
        return type;
      }
    }
    return null;
  }

  /** The service type name as it stands in a path, or null for CATALOG, ADMIN and TILE. */
  public String getPathName() {
    return pathName;
  }
}
