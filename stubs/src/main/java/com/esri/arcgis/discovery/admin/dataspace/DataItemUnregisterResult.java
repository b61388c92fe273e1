// Stand-in for the GIS server platform: the outcome of unregistering a dataspace item.
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;

public enum DataItemUnregisterResult {
  SUCCESS, ITEM_NOT_FOUND;

  public JSONObject toJson() {
    return new JSONObject().put("success", this == SUCCESS).put("status", name());
  }
}
