package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.wsh.util.Cache;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.SecurityUtil;
import com.esri.arcgis.discovery.wsh.util.WSRequest;
import com.esri.arcgis.discovery.wsh.util.WSRequestType;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class receives all the incoming HTTP requests and is used to apply security and dispatch the request
 */
public class DispatcherServlet extends HttpServlet implements Servlet {
  private static final long serialVersionUID = 1L;

  /**
   * The key for caching the security credentials
   */
  public static final String SECURITY_CREDENTIALS = DispatcherServlet.class + ".SECURITY_CREDENTIALS";

  /**
   * The key for caching the admin client
   */
  public static final String ADMIN_CLIENT = "ADMIN_CLIENT";

  /**
   * The key for caching the system properties
   */
  public static final String SYSTEM_PROPERTIES = "SYSTEM_PROPERTIES";

  /**
   * The key for caching the web context URL
   */
  public static final String WEB_CONTEXT_URL = "WEB_CONTEXT_URL";

  /**
   * The logger for the servlet.
   */
  protected Logger logger = LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(),
      PathFinder.getEtcDir(false),
      PathFinder.getDefaultStatsDir());

  private ServletContext servletCtx = null;
  private HashMap<String, RequestDispatcher> dispatchers = new HashMap<String, RequestDispatcher>();

  @Override
  /**
   * Init the servlet and the admin client. Init the dispatchers for each wsh request type. The dispatcher servlet
   * will forward to those servlets once security has been applied
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    try {
      servletCtx = getServletContext();
      for (WSRequestType reqType : WSRequestType.values()) {
        String name = reqType.toString();
        RequestDispatcher reqDispatcher = servletCtx.getNamedDispatcher(StringUtil.normalize(name, StringUtil.UPPER));
        dispatchers.put(name, reqDispatcher);
      }

      AdminClient adminClient = new AdminClient();
      servletCtx.setAttribute(ADMIN_CLIENT, adminClient);
      Cache.setProperty(ADMIN_CLIENT, adminClient);
    } catch (AdminClientException ignore) {
      logger.debug("Admin client could not be initialized");
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * Service all http requests by caching the system properties, creating a request object and applying security
   * to the request (a 400 error is sent if anything goes wrong). Dispatch to the correct servlet
   */
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
      // Ensure that the admin client can be initialized. If not, admin or ags site is not set up yet

      AdminClient adminClient = (AdminClient) getServletContext().getAttribute(ADMIN_CLIENT);
      if (adminClient == null) {
        try {
          adminClient = new AdminClient();
          Cache.setProperty(ADMIN_CLIENT, adminClient);
        } catch (AdminClientException e) {
          response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, WshLogCode.UNCONFIGURED_AGS_SITE.message());
          return;
        }
        getServletContext().setAttribute(ADMIN_CLIENT, adminClient);
      }

      // Ensure that we can cache the system properties. If not, admin or ags site is not set up yet
      if (Cache.getProperty(SYSTEM_PROPERTIES) == null) {
        SystemProperties systemProperties = null;
        try {
          systemProperties = adminClient.getSystemProperties();
        } catch (AdminClientException e) {
          response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, WshLogCode.UNCONFIGURED_AGS_SITE.message());
          return;
        }
        Cache.setProperty(SYSTEM_PROPERTIES, systemProperties);
        if (systemProperties.has("WebContextURL")) {
          Cache.setProperty(WEB_CONTEXT_URL, systemProperties.getString("WebContextURL"));
        }
      }

      // Create a WSRequest with the servlet request
      WSRequest wsRequest = new WSRequest(request, servletCtx);
      request.setAttribute(RequestScopeAttributes.WS_REQUEST_OBJ, wsRequest);
      String folderName = wsRequest.getFolderName();
      if (folderName == null || folderName.equals("") || folderName.equals("/")) {
        folderName = "/";
      }

      // get or create cached folders
      Folder folder = Cache.getFolder(folderName);
      if (folder == null) {
        folder = adminClient.getFolder(folderName);
        if (folder == null) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND,
              WshLogCode.FOLDER_NOT_FOUND.params(folderName).message());
          return;
        } else {
          Cache.putFolder(folder);
        }
      }

      // Require SSL for folders that are web encrypted
      if (folder.isWebEncrypted()) {
        if (!request.getScheme().equalsIgnoreCase("https")) {
          response.sendError(HttpServletResponse.SC_FORBIDDEN, "SSL required.");
          return;
        }
      }

      if (wsRequest.getRequestType() == WSRequestType.TILE) {
        TileHandler.handleTileRequest(request, response, adminClient);
        return;
      }

      // Apply security if catalog or admin wasn't requested
      if (wsRequest.getRequestType() != WSRequestType.CATALOG && wsRequest.getRequestType() != WSRequestType.ADMIN) {
        try {
          SecurityUtil.applySecurity(request, response);
        } catch (Throwable e) {
          if (!response.isCommitted()) {
            if (!ExceptionUtil.contains(e, NoClassDefFoundError.class) && SiteManager.getInstance().isSiteReady()) {
              WebSecurityManagerException wsme = (WebSecurityManagerException) ExceptionUtil.getContained(e,
                  WebSecurityManagerException.class);
							if (wsme != null) {
								if (wsme.getErrorCode() == -1) {
									String message = ExceptionUtil.stripExceptionString(wsme);
									logger.debug(message);
									response.sendError(HttpServletResponse.SC_BAD_REQUEST);
								}
							} else {
								response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							}
							return;
            } else {
              response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, WshLogCode.UNCONFIGURED_AGS_SITE.message());
              return;
            }
          } else {
            return;
          }
        }
      }

      // Delegate to the correct request dispatcher
      RequestDispatcher dispatcher = dispatchers.get(wsRequest.getRequestType().toString());
      dispatcher.forward(request, response);
    } catch (Exception e) {
      String message = ExceptionUtil.stripExceptionString(e);
      if (message == null) {
        message = e.getMessage();
      }
      logger.debug(message);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }
  }
}
