// Stand-in for the GIS server platform: the levels of log messages, most severe first.
package com.esri.arcgis.discovery.logging;

public enum Level {
  SEVERE, WARNING, DEBUG;

  /** Whether a message of this level is kept when the log is set to the given level. */
  public boolean isLoggedAt(Level setting) {
    return ordinal() <= setting.ordinal();
  }
}
