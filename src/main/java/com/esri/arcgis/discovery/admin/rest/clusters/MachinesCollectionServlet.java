package com.esri.arcgis.discovery.admin.rest.clusters;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class to handle the requests of a collection of machines present in a cluster.
 * 
 */
public class MachinesCollectionServlet extends HttpServlet {

  /**
   * SerialVersionID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Encoded strings used by this servlet, decoded once when the class is loaded.
   */
  private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
  private static final long timeout = 5L;
  /**
   * The time out unit for getting the status of machines.
   */
  private static final TimeUnit timeUnit = TimeUnit.MINUTES;
  /**
   * The serverMachineManager service reference.
   */
  private ServerMachineManager serverMachineManager = null;

  /**
   * The clusterManager service reference.
   */
  private ClusterManager clusterManager = null;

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
        key = 40;
        break;
      case 1:
        key = 68;
        break;
      case 2:
        key = 17;
        break;
      case 3:
        key = 82;
        break;
      default:
        key = 111;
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
      serverMachineManager = SiteManager.getInstance().getServerMachineManager();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * Handles the service requests for all supported services and interfaces available in machines.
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
      Cluster cluster = RequestUtil.getCluster(request);
      String[] machines = cluster.getMachines();
      Map<String, Status> mapOfMachineStatus = serverMachineManager.getServerMachinesStatus(Arrays.asList(machines),
          timeout, timeUnit);
      request.setAttribute(RequestScopeAttributes.MAP_OF_MACHINE_STATUS, mapOfMachineStatus);
      String machineName;
      if (adminRequest.getURITokens().size() == 0) {
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
          getServletContext().getRequestDispatcher(strings[12]).forward(request, response);
        } else {
          JSONObject rootJSONObject = new JSONObject();
          JSONArray jsonArray = new JSONArray();
          for (String key : mapOfMachineStatus.keySet()) {
            JSONObject jsonObject = Status.toJSON(mapOfMachineStatus.get(key));
            jsonObject.put(strings[11], key);
            jsonArray.put(jsonObject);
          }
          rootJSONObject.put(strings[9], jsonArray);
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, rootJSONObject);
        }
      } else {
        machineName = adminRequest.getURITokens().remove(0);
        // Forward the request to the machine servlet which handles /machin/<name>
        if (machines != null) {
          for (String name : machines) {
            if (name.equalsIgnoreCase(machineName)) {
              request.setAttribute(RequestScopeAttributes.MACHINE_NAME, name);
              getServletContext().getNamedDispatcher(strings[10]).forward(request, response);
              return;
            }
          }
        }
        /*
         * Another possible URI is /machines/add We throw Resource not found exception only when token does not
         * match any machine names or add. We have done the above logic instead of looping through list of machine
         * tokens first for addMachines (To rule out possibility of any machine name is "add")
         */
        if (strings[4].equalsIgnoreCase(machineName)) {
          addMachines(request, response);
        } else if (strings[1].equalsIgnoreCase(machineName)) {
          removeMachines(request, response);
        } else {
          AdminMacros.throwResourceNotFoundException(machineName);
        }
      }
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  private void removeMachines(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String pageURI = strings[0];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[1]);
    }
    Cluster cluster = RequestUtil.getCluster(request);
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), pageURI, null)) {
      return;
    }
    try {
      String[] machineNames = RequestUtil.getParameterValuesIgnoreCase(Cluster.MACHINE_NAMES, request);
      if (machineNames != null) {
        clusterManager.removeServerMachines(cluster.getClusterName(), machineNames);
      }
    } catch (Exception e) {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageURI)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  private void addMachines(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String pageURI = strings[8];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[4]);
    }
    Cluster cluster = RequestUtil.getCluster(request);
    Cluster defaultCluster = clusterManager.getDefaultCluster();
    request.setAttribute(RequestScopeAttributes.DEFAULT_CLUSTER, defaultCluster);
    Map<String, JSONObject> jsonObjMap = new HashMap<String, JSONObject>();
    jsonObjMap.put(strings[2], Cluster.toJSON(defaultCluster));
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), pageURI, jsonObjMap)) {
      return;
    }
    try {
      String[] machineNames = RequestUtil.getParameterValuesIgnoreCase(Cluster.MACHINE_NAMES, request);
      String asyncJobObjectId = null;
      boolean asyncParamExist = false;
      if (RequestUtil.getParameterIgnoreCase(strings[7], request) != null) {
        asyncParamExist = new Boolean(RequestUtil.getParameterIgnoreCase(strings[7], request));
      }
      if (asyncParamExist) {
        asyncJobObjectId = clusterManager.addServerMachinesAsync(cluster.getClusterName(), machineNames);
      } else {
        clusterManager.addServerMachines(cluster.getClusterName(), machineNames);
      }
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
        if (asyncParamExist) {
          String jobStatusURI =
              RequestUtil.getAdminRequest(request).getContextPath() + "" + strings[6] + "" + strings[5] + ""
                  + asyncJobObjectId;
          AdminMacros.redirectToURL(jobStatusURI, request, response);
        } else {
          AdminMacros.redirectToParent(request, response);
        }
      } else {
        Map<String, String> extraAttrsMap = null;
        if (asyncParamExist) {
          extraAttrsMap = new HashMap<String, String>();
          extraAttrsMap.put(strings[3], asyncJobObjectId);
        }
        AdminMacros.setJSONResponseSuccess((Map) extraAttrsMap, request);
      }
    } catch (Exception e) {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageURI)) {
        return;
      }
    }
  }
}
