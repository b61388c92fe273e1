// Stand-in for the GIS server platform: hands out one logger per kind (admin, soap).
package com.esri.arcgis.discovery.logging;

import java.util.HashMap;
import java.util.Map;

public final class LoggerFactory {
  private static final Map<String, Logger> LOGGERS = new HashMap<>();

  /** The admin logger; the first call's log folder is where it writes. */
  public static Logger getAdminLogger(String logDir, String etcDir, String statsDir) {
    return get("admin", logDir);
  }

  /** The logger of the web services handler; the first call's log folder is where it writes. */
  public static Logger getSoapLogger(String logDir, String etcDir, String statsDir) {
    return get("soap", logDir);
  }

  private static synchronized Logger get(String kind, String logDir) {
    return LOGGERS.computeIfAbsent(kind, k -> new Logger(k, new LogConfig(logDir)));
  }
}
