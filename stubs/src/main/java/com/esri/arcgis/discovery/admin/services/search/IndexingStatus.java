// Stand-in for the GIS server platform: the indexing status of a search service. No indexer
// runs here, so every registered data source is still pending.
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.json.JSONObject;

public class IndexingStatus {
  private final DataSources pending;

  public IndexingStatus(DataSources pending) {
    this.pending = pending;
  }

  /** Its JSON; an empty object for null. */
  public static JSONObject toJSON(IndexingStatus s) {
    JSONObject j = new JSONObject();
    return s == null ? j : j.put("pending", DataSources.toJSON(s.pending));
  }
}
