// Stand-in for the GIS server platform: an extension as configured on a service.
package com.esri.arcgis.discovery.admin.services;

public class Extension {
  private final boolean enabled;

  public Extension(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
