// Stand-in for the GIS server platform: the server's view of this machine's name.
package com.esri.arcgis.discovery.util;

import java.net.UnknownHostException;

public final class AGSIPUtil {

  public static String getFQLocalHost() throws UnknownHostException {
    return IPUtil.getFQLocalHost();
  }

  /** False: the stand-in runs on this machine only, not on a cloud platform. */
  public static boolean isRunningOnCloud() {
    return false;
  }
}
