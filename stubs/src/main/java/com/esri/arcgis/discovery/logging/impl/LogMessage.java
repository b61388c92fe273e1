// Stand-in for the GIS server platform: one logged message, as a line of the log file.
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class LogMessage {
  /** Format of message times; lock it while using it. */
  public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,SSS");

  private final long time;
  private final Level level;
  private final String message;
  private final String source;
  private final String machine;

  public LogMessage(long time, Level level, String message, String source, String machine) {
    this.time = time;
    this.level = level;
    this.message = message;
    this.source = source;
    this.machine = machine;
  }

  /** Milliseconds of a time given in milliseconds or as DATE_FORMATTER writes it; 0 when neither. */
  public static long timeFromFormattedString(String s) {
    try {
      return Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      synchronized (DATE_FORMATTER) {
        try {
          return DATE_FORMATTER.parse(s.trim()).getTime();
        } catch (ParseException pe) {
          return 0L;
        }
      }
    }
  }

  public static LogMessage fromJSON(JSONObject o) {
    return new LogMessage(o.getLong("time"), Level.valueOf(o.getString("type")),
        o.getString("message"), o.getString("source"), o.getString("machine"));
  }

  public JSONObject toJSON() {
    return new JSONObject().put("time", time).put("type", level.name()).put("message", message)
        .put("source", source).put("machine", machine);
  }

  public long getTime() {
    return time;
  }

  public Level getLevel() {
    return level;
  }

  /** The message as an XML element. */
  public String toString() {
    return "<Msg time=\"" + time + "\" type=\"" + level + "\" source=\"" + esc(source)
        + "\" machine=\"" + esc(machine) + "\">" + esc(message) + "</Msg>";
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
