// Stand-in for the GIS server platform: the site's logs: the admin and soap loggers' settings
// and files. All machines of the site are this host, so a site-wide call is the local one.
package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse;
import com.esri.arcgis.discovery.util.PathFinder;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LogManager {

  private static Logger[] loggers() {
    String logs = PathFinder.getDefaultLogHomeDir();
    String etc = PathFinder.getEtcDir(false);
    String stats = PathFinder.getDefaultStatsDir();
    return new Logger[] {LoggerFactory.getAdminLogger(logs, etc, stats),
        LoggerFactory.getSoapLogger(logs, etc, stats)};
  }

  /** The log settings, which all machines share. */
  public LogConfig getLogSettingsOnMachine(String machineName) {
    return loggers()[0].getConfig();
  }

  public boolean validateLogLocation(String dir) {
    return LogConfig.isValidLogDir(dir);
  }

  /** Gives every logger these settings. */
  public void updateLogSettingsLocal(LogConfig settings) throws AdminException {
    for (Logger l : loggers()) {
      LogConfig c = l.getConfig();
      c.setLogDir(settings.getLogDir());
      c.setLogLevel(settings.getLogLevel());
      c.setMaxLogFileAge(settings.getMaxLogFileAge());
      c.setMaxErrReportFileCount(settings.getMaxErrReportFileCount());
      c.setUsageMeteringEnabled(settings.isUsageMeteringEnabled());
    }
  }

  public void updateLogSettings(LogConfig settings) throws AdminException {
    updateLogSettingsLocal(settings);
  }

  /** The messages of all loggers that the request accepts, newest first, at most a page. */
  public LogQueryResponse queryLocal(LogQueryRequest request) throws AdminException {
    List<LogMessage> found = new ArrayList<>();
    try {
      for (Logger l : loggers()) {
        found.addAll(l.query(request));
      }
    } catch (IOException e) {
      throw new AdminException("The logs could not be read.", e);
    }
    found.sort(Comparator.comparingLong(LogMessage::getTime).reversed());
    int limit = request.getPageLimit();
    return new LogQueryResponse(found.subList(0, Math.min(limit, found.size())),
        found.size() > limit);
  }

  public LogQueryResponse query(LogQueryRequest request) throws AdminException {
    return queryLocal(request);
  }

  /** Deletes the log files of the loggers' folders. */
  public void cleanAllLogsLocal() throws AdminException {
    for (Logger l : loggers()) {
      File[] files = new File(l.getConfig().getLogDir()).listFiles((d, n) -> n.endsWith(".log"));
      for (File f : files == null ? new File[0] : files) {
        if (!f.delete()) {
          throw new AdminException("Log file " + f + " could not be deleted.");
        }
      }
    }
  }

  public void cleanAllLogs() throws AdminException {
    cleanAllLogsLocal();
  }

  /** Counts the severe messages logged on the machine (this machine when null). */
  public ErrorReportsCounter countErrorReportsOnMachine(String machineName) throws AdminException {
    String machine = machineName == null ? ServerMachineManager.getLocalMachineName() : machineName;
    LogQueryFilter filter = new LogQueryFilter(
        new JSONObject().put("machine", new JSONArray().put(machine)).toString());
    LogQueryRequest request = new LogQueryRequest(null, null, Level.SEVERE, filter, null, false);
    return new ErrorReportsCounter(machine, queryLocal(request).getMessages().size());
  }

  /** The enterprise database items that the site's data store holds. */
  public static List<DataItem> getEGDBItemByDataStoreProvider() throws AdminException {
    List<DataItem> found = new ArrayList<>();
    for (DataItem i : SiteManager.getInstance().getDataspaceManager()
        .findItems(DataItemFilter.newTypesOnlyFilter(List.of(DataItem.EGDB_TYPE)))) {
      if (DataItem.DATA_STORE_PROVIDER.equalsIgnoreCase(i.getProvider())) {
        found.add(i);
      }
    }
    return found;
  }
}
