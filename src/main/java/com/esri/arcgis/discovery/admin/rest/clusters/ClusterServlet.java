/*
 * Handles admin REST requests for one cluster: with no further URI tokens it returns the cluster
 * itself, and otherwise the first token selects an operation. The operations are listing the
 * cluster's services, forwarding to a named dispatcher, starting, stopping, editing the protocol
 * and deleting. init fetches the ClusterManager once from the SiteManager singleton. service looks
 * up the Cluster and stores it on the request before dispatching; the four mutating methods fetch
 * it again through RequestUtil.getCluster. Each mutating method follows the same order: admin
 * check, POST-only check, manager call, then a redirect for HTML or a JSON success flag. Operation
 * tokens, page paths and JSON keys are read from the strings table by fixed index.
 */
package com.esri.arcgis.discovery.admin.rest.clusters;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClusterServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;
  /**
   * Set in init and shared by every request the servlet serves; it stays null until init succeeds.
   */
  private ClusterManager clusterManager = null;
  /**
   * Filled exactly once by the static block with 14 entries, indices 0 to 13; all lookups below
   * use constant indices into it.
   */
  private final static String[] strings;

  // Decodes the string table by XOR-ing each character with a rotating key.
  static {
    // Each pass of the outer loop decodes one entry. step records which entry was just decoded and
    // index records where it goes. The first pass starts with step -1, so the default case stores
    // entry 0 and sets step 0. Case 0 stores entry 1, and so on until case 12 stores entry 13 and
    // publishes the array.
    String[] decoded = new String[14];
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    int step = -1;
    outer:
    while (true) {
      int currentStep = step;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      // For strings longer than one character the loop first checks whether decoding is done.
      // Otherwise it XORs the current character, advances pos, and checks again. Each character is
      // therefore XOR-ed exactly once, in order.
      int skipXor = length <= 1 ? 0 : 1;
      while (true) {
        if (skipXor == 0) {
          char[] work = buffer;
          int at = pos;
          while (true) {
            char c = work[at];
            int key;
            // The key repeats every five positions; for example, the character at position 7 uses
            // the case for 7 % 5 = 2.
            switch (pos % 5) {
              case 0:
                key = 16;
                break;

              case 1:
                key = 85;
                break;

              case 2:
                key = 8;
                break;

              case 3:
                key = 120;
                break;

              default:
                key = 80;
                break;
            }
            work[at] = (char) (c ^ key);
            pos++;
            if (end != 0) {
              break;
            }
            work = buffer;
            at = end;
          }
          skipXor = 1;
          continue;
        }
        if (end <= pos) {
          // The decoded text is interned, so identical table entries share one String instance.
          String value = new String(buffer).intern();
          switch (currentStep) {
            case 0:
              target[index] = value;
              target = decoded;
              index = 2;
              encoded = "";
              step = 1;
              continue outer;

            case 1:
              target[index] = value;
              target = decoded;
              index = 3;
              encoded = "";
              step = 2;
              continue outer;

            case 2:
              target[index] = value;
              target = decoded;
              index = 4;
              encoded = "";
              step = 3;
              continue outer;

            case 3:
              target[index] = value;
              target = decoded;
              index = 5;
              encoded = "";
              step = 4;
              continue outer;

            case 4:
              target[index] = value;
              target = decoded;
              index = 6;
              encoded = "";
              step = 5;
              continue outer;

            case 5:
              target[index] = value;
              target = decoded;
              index = 7;
              encoded = "";
              step = 6;
              continue outer;

            case 6:
              target[index] = value;
              target = decoded;
              index = 8;
              encoded = "";
              step = 7;
              continue outer;

            case 7:
              target[index] = value;
              target = decoded;
              index = 9;
              encoded = "";
              step = 8;
              continue outer;

            case 8:
              target[index] = value;
              target = decoded;
              index = 10;
              encoded = "";
              step = 9;
              continue outer;

            case 9:
              target[index] = value;
              target = decoded;
              index = 11;
              encoded = "";
              step = 10;
              continue outer;

            case 10:
              target[index] = value;
              target = decoded;
              index = 12;
              encoded = "";
              step = 11;
              continue outer;

            case 11:
              target[index] = value;
              target = decoded;
              index = 13;
              encoded = "";
              step = 12;
              continue outer;

            case 12:
              target[index] = value;
              // strings is assigned only here, after all 14 slots have been written.
              strings = decoded;
              break outer;

            default:
              target[index] = value;
              target = decoded;
              index = 1;
              encoded = "";
              step = 0;
              continue outer;
          }
        }
        skipXor = 0;
      }
    }
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    // super.init must run first so that getServletContext works in later calls.
    super.init(config);
    // Any failure while reaching the site or cluster manager is wrapped in a ServletException,
    // which fails servlet initialisation.
    try {
      SiteManager manager = SiteManager.getInstance();
      clusterManager = manager.getClusterManager();
    } catch (Exception ex) {
      throw new ServletException(ex);
    }
  }

  /**
   * The service method handles all requests including GET, POST, etc. 
   *
   */
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws javax.servlet.ServletException, IOException {
    int loopBreak = RequestUtil.loopBreakFlag;
    try {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      // The cluster name is taken from a request attribute, not from the URI tokens.
      String clusterName = (String) request.getAttribute(RequestScopeAttributes.CLUSTER_NAME);
      Cluster cluster = clusterManager.getCluster(clusterName);
      // The Cluster is stored on the request so that forwarded pages and the operation methods can
      // reach it.
      request.setAttribute(RequestScopeAttributes.CLUSTER, cluster);
      List<String> tokens = adminRequest.getURITokens();
      // No tokens means the request is for the cluster resource itself. HTML forwards to a page;
      // any other format leaves the JSON on the request as JSON_RESPONSE, and nothing is written
      // to the response here.
      if(tokens.size() == 0) {
        if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
          getServletContext().getRequestDispatcher(strings[8]).forward(request, response);
          return;
        }
        JSONObject json = Cluster.toJSON(cluster);
        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
        return;
      }
      // Operation tokens are matched case-insensitively.
      String operation = tokens.remove(0);
      if(operation.equalsIgnoreCase(strings[2])) {
        // A named dispatcher is used here, unlike the path-based dispatchers used for the HTML
        // pages.
        getServletContext().getNamedDispatcher(strings[5]).forward(request, response);
        return;
      }
      if(operation.equalsIgnoreCase(strings[4])) {
        if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
          getServletContext().getRequestDispatcher(strings[7]).forward(request, response);
          return;
        }
        JSONObject json = new JSONObject();
        JSONArray serviceNames = new JSONArray();
        // The manager returns services grouped by a string key. Each key is passed to
        // toFQServiceName, and every service becomes one entry in a single flat JSON array.
        for(Map.Entry<String, Service[]> entry : SiteManager.getInstance().getServiceManager()
            .getAllServicesForCluster(clusterName).entrySet()) {
          Service[] services = entry.getValue();
          int serviceCount = services.length;
          int i = 0;
          while(i < serviceCount) {
            serviceNames.put(FQServiceName.toJSON(services[i].toFQServiceName(entry.getKey())));
            i++;
            if(loopBreak != 0) {
              break;
            }
          }

          if(loopBreak != 0) {
            break;
          }
        }

        // The array is stored under the same table entry that matched the operation token.
        json.put(strings[4], serviceNames);
        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
        return;
      }
      if(strings[1].equalsIgnoreCase(operation)) {
        startCluster(request, response);
        return;
      }
      if(strings[9].equalsIgnoreCase(operation)) {
        stopCluster(request, response);
        return;
      }
      if(strings[3].equalsIgnoreCase(operation)) {
        editProtocol(request, response);
        return;
      }
      // This is the last recognised operation; any other token leaves the try block without
      // forwarding or setting a response.
      if(strings[6].equalsIgnoreCase(operation)) {
        deleteCluster(request, response);
        return;
      }
    } catch (Exception ex) {
      throw new ServletException(ex);
    }
    if(AdminRequest.debugToggle) {
      loopBreak++;
      RequestUtil.loopBreakFlag = loopBreak;
    }
  }

  private void startCluster(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // The operation name passed to the helpers, strings[0], is a different entry from the token
    // strings[1] that is passed when the caller is not an admin.
    String operationName = strings[0];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    // Non-admin callers are passed to throwResourceNotFoundException with the operation's token.
    if(!adminRequest.isLoggedInAdmin())
      AdminMacros.throwResourceNotFoundException(strings[1]);
    Cluster cluster = RequestUtil.getCluster(request);
    // When postOnlyOperation returns false the method stops before the manager is called, leaving
    // the response to the helper.
    if(!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, null))
      return;
    try {
      clusterManager.startCluster(cluster.getClusterName());
    } catch (AdminException ex) {
      adminRequest.addMessage(ex.getMessage());
      if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
        return;
    }
    // HTML clients are redirected two levels up the resource path; other formats receive a JSON
    // success flag.
    if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
      AdminMacros.redirectToGrandParent(request, response);
    else
      AdminMacros.setJSONResponseSuccess(null, request);
  }

  private void stopCluster(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // This mirrors startCluster, with its own operation name and token.
    String operationName = strings[10];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if(!adminRequest.isLoggedInAdmin())
      AdminMacros.throwResourceNotFoundException(strings[9]);
    Cluster cluster = RequestUtil.getCluster(request);
    if(!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, null))
      return;
    try {
      // An AdminException from stopping is turned into a message, as in startCluster.
      clusterManager.stopCluster(cluster.getClusterName());
    } catch (AdminException ex) {
      adminRequest.addMessage(ex.getMessage());
      if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
        return;
    }
    if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
      AdminMacros.redirectToGrandParent(request, response);
    else
      AdminMacros.setJSONResponseSuccess(null, request);
  }

  private void deleteCluster(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String operationName = strings[13];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if(!adminRequest.isLoggedInAdmin())
      AdminMacros.throwResourceNotFoundException(strings[6]);
    Cluster cluster = RequestUtil.getCluster(request);
    if(!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, null))
      return;
    // In optimized-cluster mode deletion is refused. The AdminException thrown here is not caught
    // locally, so service wraps it in a ServletException. It is thrown only after the admin and
    // POST checks have passed.
    if(SiteManager.getInstance().getSystemManager().getDeploymentConfig().optimizedClusterEnabled()) {
      throw new AdminException(AdminRestLogCode.CANNOT_DELETE_CLUSTER_OPTIMIZED_MODE);
    } else {
      try {
        // Only an AdminException from the delete call becomes a message; other exceptions
        // propagate to service.
        clusterManager.deleteCluster(cluster.getClusterName());
      } catch (AdminException ex) {
        adminRequest.addMessage(ex.getMessage());
        if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
          return;
      }
      if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
        AdminMacros.redirectToGrandParent(request, response);
      else
        AdminMacros.setJSONResponseSuccess(null, request);
      return;
    }
  }

  private void editProtocol(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String operationName = strings[12];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if(!adminRequest.isLoggedInAdmin())
      AdminMacros.throwResourceNotFoundException(strings[3]);
    Cluster cluster = RequestUtil.getCluster(request);
    // The default protocol offered is the opposite of the current one: a TCP cluster gets a
    // validated UDP_MULTICAST protocol, and any other type gets TCP.
    ClusterProtocol clusterProtocol = cluster.getProtocol();
    ClusterProtocol defaultProtocol = null;
    if(clusterProtocol.getType() == ClusterProtocolType.TCP)
      defaultProtocol = clusterManager.validate(new ClusterProtocol(ClusterProtocolType.UDP_MULTICAST), null);
    else
      defaultProtocol = clusterManager.validate(new ClusterProtocol(ClusterProtocolType.TCP), null);
    // The default is computed before the POST check because postOnlyOperation receives it in the
    // map, keyed by strings[11]. It is also stored as a request attribute.
    request.setAttribute(RequestScopeAttributes.DEFAULT_PROTOCOL, defaultProtocol);
    HashMap map = new HashMap();
    map.put(strings[11], ClusterProtocol.toJSON(defaultProtocol));
    if(!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, map))
      return;
    try {
      // The new protocol is built from the request parameters. An AdminException from either
      // building or applying it is turned into a message.
      ClusterProtocol newProtocol = AdminMacros.buildClusterProtocolFromRequest(request);
      clusterManager.editProtocol(cluster.getClusterName(), newProtocol);
    } catch (AdminException ex) {
      adminRequest.addMessage(ex.getMessage());
      if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
        return;
    }
    // Unlike the other operations, HTML clients are redirected only one level up, to the parent
    // resource.
    if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
      AdminMacros.redirectToParent(request, response);
    else
      AdminMacros.setJSONResponseSuccess(null, request);
  }

}
