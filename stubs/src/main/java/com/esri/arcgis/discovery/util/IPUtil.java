// Stand-in for the GIS server platform: names and addresses of this machine.
package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class IPUtil {

  /** The fully qualified (canonical) name of this machine. */
  public static String getFQLocalHost() throws UnknownHostException {
    return InetAddress.getLocalHost().getCanonicalHostName();
  }

  public static String getLocalHost() throws UnknownHostException {
    return InetAddress.getLocalHost().getHostName();
  }

  public static String getLocalIP() throws UnknownHostException {
    return InetAddress.getLocalHost().getHostAddress();
  }

  /** Every address this machine's name resolves to. */
  public static List<String> getAllIPsForLocalHost() throws UnknownHostException {
    List<String> ips = new ArrayList<>();
    for (InetAddress a : InetAddress.getAllByName(getLocalHost())) {
      ips.add(a.getHostAddress());
    }
    return ips;
  }

  public static String getHostFromIP(String ip) throws UnknownHostException {
    return InetAddress.getByName(ip).getCanonicalHostName();
  }
}
