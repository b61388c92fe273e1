/*
 * Controls webapp contexts on the servlet container's default virtual host by name. init must run
 * first. It finds the container's Server through the first registered JMX MBean server, walks from
 * the named service to its engine, and stores that engine's default host in the host field.
 * processRequest then looks up a child context of that host and reloads, starts or stops it,
 * matching the action case-insensitively. It returns a text status built from the decoded constant
 * table instead of throwing.
 */
package com.esri.arcgis.discovery.admin.rest.util;

import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Server;

/**
 * Starts, stops and reloads the webapps (contexts) of the Tomcat default host.
 */
public class TomcatController {
  private static final Logger adminLogger;
  private static final long serialVersionUID = 1L;
  /**
   * Stays null until init succeeds. processRequest uses it without a check, so a call made before
   * init ends in the catch-all failure result.
   */
  private Host host = null;

  // service name and known command actions
  private static final String serviceName = _decode("");
  private static final String reloadAction = _decode("");
  private static final String startAction = _decode("");
  private static final String stopAction = _decode("");
  public static final String CONTENT_TYPE_PLAIN = "";

  /**
   * Message fragments and JMX key parts are read by index below, so those indexes must keep
   * matching the order of this array.
   */
  private static final String strings[];

  static {
    strings = new String[] {
        _decode(""), _decode(""), _decode(""), _decode(""), _decode(""), _decode(""),
        _decode(""), _decode(""), _decode(""), _decode(""), _decode(""), _decode(""),
        _decode(""), _decode(""), _decode(""), _decode(""), _decode(""), _decode("")
    };
    // admin logging object
    adminLogger = LoggerFactory
        .getAdminLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());
  }

  /**
   * Initialize the controller to get information from the Tomcat container
   * (including a reference to the Host virtual host container)
   */
  public void init() throws Exception {
    int breakFlag = RequestUtil.loopBreakFlag;
    // get(0) takes only the first MBean server; if none is registered it throws and init fails.
    MBeanServer server = MBeanServerFactory.findMBeanServer(
        null).get(0);
    ObjectName oname = new ObjectName(serviceName, strings[15], strings[17]);
    Engine engine = (Engine) ((Server) server.getAttribute(oname,
        strings[16])).findService(serviceName).getContainer();
    host = (Host) engine.findChild(engine.getDefaultHost());
    // Fails init explicitly when the engine has no child matching its default host name, rather
    // than leaving host null.
    if (host == null) {
      throw new Exception(AdminRestLogCode.TOMCAT_CONTROLLER_CANNOT_BE_INITIALIZED
          .message());
    }
    // After a successful init with the debug toggle on, increments the shared
    // RequestUtil.loopBreakFlag, which the reload path in processRequest reads.
    if (AdminRequest.debugToggle)
      RequestUtil.loopBreakFlag = ++breakFlag;
  }

  /**
   * Process an incoming request by using the action as a method to perform on the
   * context (webapp) identified by the context name.
   * <p/>
   * This supports 3 actions: stop, start and reload.
   */
  public String processRequest(String contextName, String action, String format)
      throws Exception {
    String result = "";

    // Both missing-parameter exceptions below are thrown inside this try, so the catch turns them
    // into a returned failure string like any other error.
    try {
      if (action == null) {
        adminLogger
            .log(Level.WARNING, AdminRestLogCode.MISSING_REQUIRED_PARAMETER
                .params(strings[7]), new String[0]);
        throw new ServletException(AdminRestLogCode.MISSING_REQUIRED_PARAMETER
            .params(strings[7]).message());
      }
      if (contextName == null) {
        adminLogger
            .log(Level.WARNING, AdminRestLogCode.MISSING_REQUIRED_PARAMETER
                .params(strings[5]), new String[0]);
        throw new ServletException(AdminRestLogCode.MISSING_REQUIRED_PARAMETER
            .params(strings[5]).message());
      }

      adminLogger.debug(strings[14] +
          contextName + strings[9] + action);

      // An unknown context name gives null here; the later start, stop or reload call then throws,
      // and the catch reports it.
      Context context = (Context) host.findChild(contextName);
      if (reloadAction.equalsIgnoreCase(action)) {
        // reload
        adminLogger.debug(strings[13] + contextName);
        // Only an available context is reloaded; an unavailable one is started instead. While
        // loopBreakFlag is nonzero, a reloaded context is also started.
        if (context.getAvailable()) {
          context.reload();
          if (RequestUtil.loopBreakFlag != 0)
            context.start();
        } else
          context.start();
        adminLogger.debug(strings[4] + contextName);
        result = strings[8] + contextName;
        return result;
      }
      if (startAction
          .equalsIgnoreCase(action)) {
        // start
        adminLogger.debug(strings[2] + contextName);
        context.start();
        adminLogger.debug(strings[6] + contextName);
        result = strings[1] + contextName;
        return result;
      }
      if (stopAction.equalsIgnoreCase(action)) {
        // stop
        adminLogger.debug(strings[11] + contextName);
        context.stop();
        adminLogger.debug(strings[3] + contextName);
        result = strings[12] + contextName;
        return result;
      }
    } catch (Exception e) {
      result = strings[0] +
          contextName + strings[10] +
          action + " " + e.getMessage();
      adminLogger.debug(result);
    }

    // Reached only after a caught exception, or when the action matches none of the three, in
    // which case the initial empty string is returned.
    return result;
  }

  // Decodes a string constant stored XOR-masked with a repeating five-value key.
  private static String _decode(String esc) {
    int i = 0, k;
    char s[] = esc.toCharArray();
    do {
      // Each char is XORed with a key chosen by its position modulo 5, cycling through five
      // values. For example, position 7 gives 7 % 5 = 2, so k is 95.
      switch (i % 5) {
        case 0:
          k = 81;
          break;
        case 1:
          k = 64;
          break;
        case 2:
          k = 95;
          break;
        case 3:
          k = 124;
          break;
        default:
          k = 32;
      }
      s[i] ^= k;
    } while (++i < s.length);
    // Interning makes equal decoded constants share a single String instance.
    return new String(s).intern();
  }
}
