// Stand-in for the GIS server platform: the messages a log query found, newest first.
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import java.util.List;

/**
 * Holds the found messages and a has-more flag, written out as hasMore and logMessages.
 */
public class LogQueryResponse {
  private final List<LogMessage> messages;
  private final boolean hasMore;

  public LogQueryResponse(List<LogMessage> messages, boolean hasMore) {
    this.messages = messages;
    this.hasMore = hasMore;
  }

  public List<LogMessage> getMessages() {
    return messages;
  }

  public JSONObject toJSONObject() {
    JSONArray list = new JSONArray();
    for (LogMessage m : messages) {
      list.put(m.toJSON());
    }
    return new JSONObject().put("hasMore", hasMore).put("logMessages", list);
  }
}
