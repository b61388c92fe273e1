// Stand-in for the GIS server platform: the settings of the statistics: whether they are kept,
// how often they are sampled (seconds) and how long they are kept (days; 0 for always).
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;

public class StatConfig {
  private int samplingInterval = 30;
  private boolean statsEnabled = true;
  private int maxHistory;

  public void setSamplingInterval(int samplingInterval) {
    this.samplingInterval = samplingInterval;
  }

  public void setStatsEnabled(boolean statsEnabled) {
    this.statsEnabled = statsEnabled;
  }

  public void setMaxHistory(int maxHistory) {
    this.maxHistory = maxHistory;
  }

  public JSONObject toJSON() {
    return new JSONObject().put("samplingInterval", samplingInterval)
        .put("statsEnabled", statsEnabled).put("maxHistory", maxHistory);
  }
}
