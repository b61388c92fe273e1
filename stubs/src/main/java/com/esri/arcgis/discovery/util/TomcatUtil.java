// Stand-in for the GIS server platform: the ports of the web server this runs in, read from the
// connectors that Tomcat registers in the platform MBean server.
package com.esri.arcgis.discovery.util;

import java.lang.management.ManagementFactory;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class TomcatUtil {

  public static int getHttpPortNumber(String webServerHome) {
    return port(false);
  }

  public static int getHttpsPortNumber(String webServerHome) {
    return port(true);
  }

  /** The HTTPS port, or -1 when no connector serves HTTPS. */
  public static int isSSLEnabled(String webServerHome) {
    return port(true);
  }

  /** Port of the first (non-)secure connector, -1 if none. */
  private static int port(boolean secure) {
    MBeanServer s = ManagementFactory.getPlatformMBeanServer();
    try {
      for (ObjectName n : s.queryNames(new ObjectName("*:type=Connector,*"), null)) {
        if (Boolean.TRUE.equals(s.getAttribute(n, "secure")) == secure) {
          return ((Number) s.getAttribute(n, "localPort")).intValue();
        }
      }
    } catch (JMException e) {
      return -1;
    }
    return -1;
  }
}
