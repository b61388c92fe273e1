// Stand-in for the GIS server platform: a logger that appends its messages, one JSON line each,
// to <kind>.log in the folder of its settings, and reads them back for queries.
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes each message that passes the configured level as one JSON line to <kind>.log in the
 * config's folder, and prints it to standard error if the write fails; query reads that file back,
 * keeps the lines the request accepts, and returns them newest first.
 */
public class Logger {
  private final String kind;
  private final LogConfig config;
  private final long started = System.currentTimeMillis();
  private String machine;

  public Logger(String kind, LogConfig config) {
    this.kind = kind;
    this.config = config;
    try {
      machine = AGSIPUtil.getFQLocalHost();
    } catch (IOException e) {
      machine = "localhost";
    }
  }

  public LogConfig getConfig() {
    return config;
  }

  public Level getLevel() {
    return config.getLogLevel();
  }

  public void log(Level level, LogCode code, String... details) {
    StringBuilder b = new StringBuilder(code.message());
    for (String d : details) {
      if (d != null && !d.isEmpty()) {
        b.append(' ').append(d);
      }
    }
    write(level, b.toString());
  }

  public void log(Level level, LogCode code, Throwable t) {
    write(level, code.message() + " " + t);
  }

  public void debug(Object message) {
    write(Level.DEBUG, String.valueOf(message));
  }

  private File file() {
    return new File(config.getLogDir(), kind + ".log");
  }

  private synchronized void write(Level level, String text) {
    if (!level.isLoggedAt(config.getLogLevel())) {
      return;
    }
    LogMessage m = new LogMessage(System.currentTimeMillis(), level, text, kind, machine);
    try {
      file().getParentFile().mkdirs();
      Files.write(file().toPath(), (m.toJSON() + "\n").getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      System.err.println(kind + " log: " + text);
    }
  }

  /** The messages of the log file that the request accepts, newest first. */
  public synchronized List<LogMessage> query(LogQueryRequest req) throws IOException {
    List<LogMessage> found = new ArrayList<>();
    if (file().isFile()) {
      for (String line : Files.readAllLines(file().toPath(), StandardCharsets.UTF_8)) {
        LogMessage m = LogMessage.fromJSON(new JSONObject(line));
        if (req.accepts(m) && (!req.isSinceServerStart() || m.getTime() >= started)) {
          found.add(m);
        }
      }
    }
    Collections.reverse(found);
    return found;
  }
}
