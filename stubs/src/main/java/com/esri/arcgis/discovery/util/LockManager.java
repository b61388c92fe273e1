// Stand-in for the GIS server platform: the lock manager; here only the logger it is given.
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.logging.Logger;

public final class LockManager {
  private static Logger logger;

  public static void initLogger(Logger l) {
    logger = l;
  }
}
