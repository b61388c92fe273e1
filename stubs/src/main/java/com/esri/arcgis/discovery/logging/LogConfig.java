// Stand-in for the GIS server platform: the log settings (folder, level, ages, metering).
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;
import java.io.File;

/**
 * Holds the log settings with defaults of level WARNING, file age 90 and 10 error reports, and
 * reads and writes them as JSON, with the report count under the key maxErrorReportsCount;
 * isValidLogDir walks up to the nearest existing folder.
 */
public class LogConfig {
  private String logDir;
  private Level logLevel = Level.WARNING;
  private int maxLogFileAge = 90;
  private int maxErrReportFileCount = 10;
  private boolean usageMeteringEnabled;

  public LogConfig(String logDir) {
    this.logDir = logDir;
  }

  /** Whether the folder exists and is writable, or could be made in a writable folder. */
  public static boolean isValidLogDir(String dir) {
    File f = new File(dir).getAbsoluteFile();
    while (f != null && !f.exists()) {
      f = f.getParentFile();
    }
    return f != null && f.isDirectory() && f.canWrite();
  }

  public static LogConfig fromJSONString(String json) {
    JSONObject o = new JSONObject(json);
    LogConfig c = new LogConfig(o.optString("logDir", PathFinder.getDefaultLogHomeDir()));
    c.logLevel = Level.valueOf(o.optString("logLevel", c.logLevel.name()));
    c.maxLogFileAge = o.optInt("maxLogFileAge", c.maxLogFileAge);
    c.maxErrReportFileCount = o.optInt("maxErrorReportsCount", c.maxErrReportFileCount);
    c.usageMeteringEnabled = o.optBoolean("usageMeteringEnabled");
    return c;
  }

  public JSONObject toJSON() {
    return new JSONObject().put("logDir", logDir).put("logLevel", logLevel.name())
        .put("maxLogFileAge", maxLogFileAge).put("maxErrorReportsCount", maxErrReportFileCount)
        .put("usageMeteringEnabled", usageMeteringEnabled);
  }

  public String getLogDir() {
    return logDir;
  }

  public void setLogDir(String logDir) {
    this.logDir = logDir;
  }

  public Level getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(Level logLevel) {
    this.logLevel = logLevel;
  }

  public int getMaxLogFileAge() {
    return maxLogFileAge;
  }

  public void setMaxLogFileAge(int maxLogFileAge) {
    this.maxLogFileAge = maxLogFileAge;
  }

  public int getMaxErrReportFileCount() {
    return maxErrReportFileCount;
  }

  public void setMaxErrReportFileCount(int maxErrReportFileCount) {
    this.maxErrReportFileCount = maxErrReportFileCount;
  }

  public boolean isUsageMeteringEnabled() {
    return usageMeteringEnabled;
  }

  public void setUsageMeteringEnabled(boolean usageMeteringEnabled) {
    this.usageMeteringEnabled = usageMeteringEnabled;
  }
}
