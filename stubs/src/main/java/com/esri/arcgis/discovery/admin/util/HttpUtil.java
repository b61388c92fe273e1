// Stand-in for the GIS server platform: HTTP calls to another site's admin API. The stand-in opens
// no connection, so no other site is ever reachable.
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.json.JSONObject;
import java.io.IOException;
import java.util.Map;

public final class HttpUtil {

  /** False: the stand-in reaches no other server. */
  public static boolean isURLAlive(String url) {
    return false;
  }

  /** Always fails: the stand-in posts to no other server. */
  public static JSONObject postPropsToURL(String url, Map<?, ?> props, String user, String password)
      throws IOException {
    throw new IOException("Cannot reach " + url + ": this server opens no connections to other servers.");
  }
}
