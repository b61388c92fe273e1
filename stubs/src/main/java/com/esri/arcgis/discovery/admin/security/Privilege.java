// Stand-in for the GIS server platform: what a user may do, ranked by value().
package com.esri.arcgis.discovery.admin.security;

public enum Privilege {
  ACCESS(1), PUBLISH(2), ADMINISTER(3), WEBADAPTOR(4);

  private final int value;

  Privilege(int value) {
    this.value = value;
  }

  public int value() {
    return value;
  }
}
