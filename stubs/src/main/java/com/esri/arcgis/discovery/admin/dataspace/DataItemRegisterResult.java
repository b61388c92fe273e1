// Stand-in for the GIS server platform: the outcome of registering a dataspace item.
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;

public enum DataItemRegisterResult {
  SUCCESS, ITEM_EXISTS;

  public JSONObject toJson() {
    return new JSONObject().put("success", this == SUCCESS).put("status", name());
  }
}
