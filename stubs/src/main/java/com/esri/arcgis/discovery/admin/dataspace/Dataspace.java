// Stand-in for the GIS server platform: helpers of the dataspace: its logger and answers.
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

public class Dataspace {

  public static Logger logger() {
    return LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir());
  }

  public static JSONObject toComputeTotalRefCountJson(int refCount) {
    return new JSONObject().put("totalRefCount", refCount);
  }
}
