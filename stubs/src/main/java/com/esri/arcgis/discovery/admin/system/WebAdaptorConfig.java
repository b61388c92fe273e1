// Stand-in for the GIS server platform: the settings all web adaptors of the site share.
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.HashUtil;
import java.util.HexFormat;

public class WebAdaptorConfig {
  private String sharedKey = HexFormat.of().formatHex(HashUtil.randomBytes(16));

  /** The key web adaptors encrypt what they pass on with; random until an administrator sets one. */
  public String getSharedKey() {
    return sharedKey;
  }

  public JSONObject toJSON() {
    return new JSONObject().put("sharedKey", sharedKey);
  }

  public static WebAdaptorConfig fromJSONString(String json) {
    WebAdaptorConfig c = new WebAdaptorConfig();
    c.sharedKey = new JSONObject(json).optString("sharedKey", c.sharedKey);
    return c;
  }
}
