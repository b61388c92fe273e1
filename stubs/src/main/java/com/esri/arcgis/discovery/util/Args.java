// Stand-in for the GIS server platform: argument checks.
package com.esri.arcgis.discovery.util;

public final class Args {

  /** Throws IllegalArgumentException naming the first null argument. */
  public static void checkForNull(Object[] args) {
    for (int i = 0; i < args.length; i++) {
      if (args[i] == null) {
        throw new IllegalArgumentException("Argument " + i + " is null.");
      }
    }
  }
}
