/*
 * Reports and changes whether the deployment runs in optimized single-cluster mode. init gets the
 * SystemManager from the SiteManager singleton and keeps its DeploymentConfig, which later
 * requests read and, on a change, modify and hand back. service answers a request with no further
 * URI tokens by putting that flag into a small JSON object, which is forwarded to a view for HTML
 * or stored as the JSON response attribute otherwise. A single further token must match a fixed
 * resource name and goes to handleDeployment, which requires a logged-in admin, renders a view for
 * one HTTP method, and for another applies a submitted value, restarts the first cluster and
 * clears the REST and SOAP caches.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeploymentServlet extends HttpServlet
{
  private static final long    serialVersionUID = 1L;
  /**
   * Set once in init and shared by all requests; handleDeployment modifies this same object and
   * then passes it to setDeploymentConfig.
   */
  private DeploymentConfig     deploymentConfig = null;
  private SystemManager        systemManager    = null;

  public DeploymentServlet()
  {
  }

  @Override
  public void init(ServletConfig servletConfig)
    throws ServletException
  {
    super.init(servletConfig);
    try
    {
      // Any failure in these lookups is wrapped in ServletException, so the container does not put
      // the servlet into service.
      this.systemManager = SiteManager.getInstance().getSystemManager();
      this.deploymentConfig = this.systemManager.getDeploymentConfig();
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
  }

  protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    try
    {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      List<String> uriTokens = adminRequest.getURITokens();

      JSONObject deploymentJSON = new JSONObject();
      // No tokens left means the request is for this resource itself, which only reports the flag.
      if (uriTokens.size() == 0)
      {
        // When deploymentConfig is null neither branch runs, so the JSON object goes out empty.
        if (deploymentConfig != null && deploymentConfig.optimizedClusterEnabled())
        {
          deploymentJSON.put(strings[2], true);
          if (SystemServlet.singleStepMode && !deploymentConfig.optimizedClusterEnabled())
          {
            deploymentJSON.put(strings[2], false);
          }
        }
        else if (deploymentConfig != null && !deploymentConfig.optimizedClusterEnabled())
        {
          deploymentJSON.put(strings[2], false);
        }
        // HTML is forwarded to a view with the JSON as an attribute; other formats only set the
        // JSON_RESPONSE attribute and return.
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
          request.setAttribute(strings[3], deploymentJSON);
          getServletContext().getRequestDispatcher(strings[8]).forward(request,
                                                                                         response);
        }
        else
        {
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, deploymentJSON);
        }
        // Returning here keeps the resource-name check below from running on an empty token list.
        return;
      }

      String resourceName = uriTokens.remove(0);
      // The match ignores case, and any tokens after a matching first one are not looked at.
      if (!strings[1].equalsIgnoreCase(resourceName))
      {
        throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(resourceName).message());
      }
      handleDeployment(request, response);
    }
    catch (Exception e)
    {
      // Every failure, including the not-found case, reaches the container as a ServletException.
      throw new ServletException(e);
    }
  }

  private void handleDeployment(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // Read once from SystemServlet's static field, so both checks in this call see the same value.
    boolean singleStepMode = SystemServlet.singleStepMode;
    String viewFile = strings[0];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    // Non-admin callers get the not-found error built from the resource name, not an authorization
    // error.
    if (!adminRequest.isLoggedInAdmin())
    {
      AdminMacros.throwResourceNotFoundException(strings[1]);
    }
    // For this method the flag is set as a request attribute and the view rendered; when the mode
    // is on and singleStepMode is true it falls through to the second check, which then does
    // nothing, and forwards the same way.
    if (request.getMethod().equalsIgnoreCase(strings[7]))
    {
      if (deploymentConfig != null && deploymentConfig.optimizedClusterEnabled())
      {
        request.setAttribute(strings[2], true);
        if (!singleStepMode)
        {
          getServletContext().getRequestDispatcher(viewFile).forward(request,
                                                                                         response);
          return;
        }
      }
      if (deploymentConfig != null && !deploymentConfig.optimizedClusterEnabled())
      {
        request.setAttribute(strings[2], false);
      }
      getServletContext().getRequestDispatcher(viewFile).forward(request,
                                                                                     response);
      return;
    }

    try
    {
      // Any method other than the two handled ones ends with no output from this servlet.
      if (!request.getMethod().equalsIgnoreCase(strings[6]))
      {
        return;
      }

      String optimizedCluster = RequestUtil.getRequiredParameterIgnoreCase(strings[3], request);

      // When this call reports that it sent a response, the method stops before any change is
      // applied.
      if (AdminMacros.sendMessagesIfNotEmpty(request, response,
                                             getServletContext(), viewFile)) return;
      // Stays null for an empty value or one that matches neither fixed string; the change is
      // skipped but a success response is still sent below.
      Boolean clusterEnabled = null;
      if ((optimizedCluster != null) && !optimizedCluster.isEmpty())
      {
        if (optimizedCluster.equals(strings[5])) clusterEnabled = true;
        else if (optimizedCluster.equals(strings[4])) clusterEnabled = false;
      }
      // Nothing changes when the requested value equals the current one, so a repeated request
      // does not restart the cluster.
      if ((clusterEnabled != null) && (clusterEnabled != deploymentConfig.optimizedClusterEnabled()))
      {
        if (clusterEnabled)
        {
          // Enabling is refused when the config store holds more than one cluster: two clusters
          // give length 2 > 1, and the AdminException is caught below and turned into a message.
          if (SiteManager.getInstance().getConfigStore().getAllClusters().length > 1)
          {
            throw new AdminException(AdminRestLogCode.CANNOT_ENABLE_SINGLE_CLUSTER_CONFIG);
          }
          deploymentConfig.enableOptimizedCluster();
        }
        else
        {
          deploymentConfig.disableOptimizedCluster();
        }
        // The changed config is handed to the SystemManager before the restart and cache clears
        // run.
        systemManager.setDeploymentConfig(deploymentConfig);

        Cluster[] clusters = ClusterManager.getInstance().getAllClusters();
        // Only the first cluster from ClusterManager is restarted, stopped and then started by the
        // same name.
        Cluster c = clusters[0];
        ClusterManager.getInstance().stopCluster(c.getClusterName());
        ClusterManager.getInstance().startCluster(c.getClusterName());
        // The cached REST configuration, with null for all three arguments, and the SOAP cache are
        // cleared after the restart.
        RestConfigManager.clearRestCache(null, null, null);
        SoapConfigManager.clearSoapCache();
      }
      // HTML clients are redirected to the parent resource and the JSON formats get a success
      // attribute; other formats get nothing here.
      switch (adminRequest.getResponseFormat())
      {
        case HTML:
          AdminMacros.redirectToParent(request, response);
          break;
        case JSONP:
        case JSON:
        case PJSON:
          AdminMacros.setJSONResponseSuccess(null, request);
          break;
      }
    }
    catch (Exception ex)
    {
      // Any failure in the update, including the multi-cluster refusal, is added as a message and
      // sent through the view instead of reaching service.
      adminRequest.addMessage(ex.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response,
                                             getServletContext(), viewFile)) return;
    }

    return;
  }

  /**
   * Fixed strings used as a JSON and attribute key, a parameter name, method names, comparison
   * values and view paths, read by index and filled once in the static initializer.
   */
  private static final String[] strings;

  static
  {
    final String[] sa = new String[9];
    sa[0] = decode("");
    sa[1] = decode("");
    sa[2] = decode("");
    sa[3] = decode("");
    sa[4] = decode("");
    sa[5] = decode("");
    sa[6] = decode("");
    sa[7] = decode("");
    sa[8] = decode("");
    strings = sa;
  }

  // XORs each character with a repeating five-value key
  private static String decode(String encoded)
  {
    // Position i uses key slot i % 5, so index 7 gives 7 % 5 = 2 and key 29; XOR undoes itself,
    // and the result is interned so equal strings share one instance.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 125;
          break;
        case 1:
          key = 109;
          break;
        case 2:
          key = 29;
          break;
        case 3:
          key = 32;
          break;
        default:
          key = 56;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
