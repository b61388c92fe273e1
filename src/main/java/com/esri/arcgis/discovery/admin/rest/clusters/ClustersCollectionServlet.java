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
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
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

/**
 * Handles REST API request for collection of cluster objects.
 *
 */
public class ClustersCollectionServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * The cluster manager.
   */
  private ClusterManager clusterManager = null;

  /**
   * Encoded strings used by this servlet, decoded once when the class is loaded.
   */
  private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode("")};

  /**
   * Decodes a string by XOR-ing each character with a repeating five-value key.
   *
   * @param encoded the encoded string
   * @return the decoded, interned string
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 10;
        break;
      case 1:
        key = 34;
        break;
      case 2:
        key = 8;
        break;
      case 3:
        key = 104;
        break;
      default:
        key = 53;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Initializes any global resources like cluster manager.
   *
   * @throws ServletException occurs if any error occurs during initializations.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      clusterManager = SiteManager.getInstance().getClusterManager();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * Handles the service requests for all supported services and interfaces available in cluster.
   *
   * @param request the HTTPServletRequest
   * @param response the HTTPServletResponse
   * @throws ServletException if any error occurs
   * @throws IOException if any error occurs
   */
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      List<String> tokenList = adminRequest.getURITokens();
      Cluster[] arrayOfCluster = clusterManager.getAllClusters();
      request.setAttribute(RequestScopeAttributes.ARRAY_OF_CLUSTERS, arrayOfCluster);
      if (tokenList.size() == 0) {
        ResponseFormat resFormat = adminRequest.getResponseFormat();
        // Set the Cluster info into the request as an attribute
        switch (resFormat) {
        case JSON_LOOKUP:
          Map<String, Map<String, String>> map = clusterManager.getClusterLookupInfos();
          JSONObject jsonRes = new JSONObject();
          for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
            jsonRes.put(entry.getKey(), new JSONObject(entry.getValue()));
          }
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonRes);
          break;
        case JSONP:
        case JSON:
        case PJSON:
          JSONObject jsonResponse = Cluster.toJSON(arrayOfCluster);
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
          break;
        case HTML:
        default:
          getServletContext().getRequestDispatcher(strings[5]).forward(request, response);
        }
        return;
      }
      String token = tokenList.remove(0);
      /*
       * Reached here means, the last parameter after clusters is not a valid one, so check if its
       * correspond to a cluster name
       */
      for (Cluster cluster : arrayOfCluster) {
        // /Clusters/ROCKClus -->Call sub-servlet "ClusterServlet"
        if (cluster.getClusterName().equalsIgnoreCase(token)) {
          // /Cluster/ROCKClus
          request.setAttribute(RequestScopeAttributes.CLUSTER_NAME, cluster.getClusterName());
          getServletContext().getNamedDispatcher(strings[2]).forward(request, response);
          return;
        }
      }
      // /Clusters/create ---> Creates a clusters
      if (strings[3].equalsIgnoreCase(token)) {
        createClusterFromRequest(request, response);

      } else if (strings[4].equalsIgnoreCase(token)) {
        handleDefaultCluster(request, response);
      } else {
        throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(token).message());
      }
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * Handle any operations for default cluster.
   *
   * @param request the HTTPServletRequest
   * @param response the HTTPServletResponse
   * @throws Exception if any error occurs
   */
  private void handleDefaultCluster(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String pageURI = strings[0];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    try {
      Cluster cluster = clusterManager.getDefaultCluster();
      request.setAttribute(RequestScopeAttributes.DEFAULT_CLUSTER, cluster);
      ResponseFormat format = adminRequest.getResponseFormat();
      if (format == ResponseFormat.HTML) {
        getServletContext().getRequestDispatcher(pageURI).forward(request, response);
      } else {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (String machine : cluster.getMachines()) {
          jsonArray.put(machine);
        }
        jsonObject.put(strings[1], jsonArray);
        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObject);
      }
    } catch (Exception e) {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageURI)) {
        return;
      }
    }
  }

  /**
   * Handles creating a cluster.
   *
   * @param request the HTTPServletRequest
   * @param response the HTTPServletResponse
   * @throws Exception if any error occurs
   */
  private void createClusterFromRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String pageURI = strings[6];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[3]);
    }

    try {
      ClusterProtocol udpProtocol =
          clusterManager.validate(new ClusterProtocol(ClusterProtocolType.UDP_MULTICAST), null);
      ClusterProtocol tcpProtocol = clusterManager.validate(new ClusterProtocol(ClusterProtocolType.TCP), null);
      Cluster defaultCluster = clusterManager.getDefaultCluster();
      request.setAttribute(RequestScopeAttributes.DEFAULT_CLUSTER, defaultCluster);
      request.setAttribute(RequestScopeAttributes.DEFAULT_TCP_PROTOCOL, tcpProtocol);
      request.setAttribute(RequestScopeAttributes.DEFAULT_UDP_PROTOCOL, udpProtocol);
      Map<String, JSONObject> jsonObjMap = new HashMap<String, JSONObject>();
      jsonObjMap.put(Cluster.DEFAULT_CLUSTER, Cluster.toJSON(defaultCluster));
      jsonObjMap.put(RequestScopeAttributes.DEFAULT_UDP_PROTOCOL, ClusterProtocol.toJSON(udpProtocol));
      jsonObjMap.put(RequestScopeAttributes.DEFAULT_TCP_PROTOCOL, ClusterProtocol.toJSON(tcpProtocol));
      if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), pageURI, jsonObjMap)) {
        return;
      }
      Cluster cluster = AdminMacros.buildClusterFromRequest(request);
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageURI)) {
        return;
      }
      if (cluster == null) {
        throw new Exception(AdminRestLogCode.CLUSTER_INFO_NULL.message());
      }
      // optimizednet is enabled, without restart
      // computers are being correctly added to default cluster,
      // and cluster is automatically set to TCP/OPTIMIZED
      // creating new clusters is not allowed.
      SiteManager siteManager = SiteManager.getInstance();
      if (siteManager.getSystemManager().getDeploymentConfig().optimizedClusterEnabled()) {
        throw new AdminException(AdminRestLogCode.CANNOT_CREATE_CLUSTER_OPTIMIZED_MODE);
      }
      clusterManager.createCluster(cluster);

      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
        AdminMacros.redirectToCreatedResource(cluster.getClusterName(), request, response);
      } else {
        AdminMacros.setJSONResponseSuccess(null, request);
      }
    } catch (Exception e) {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageURI)) {
        return;
      }
    }
  }

}
