/*
 * Serves the admin resource for the token manager configuration, using a SiteSecurityManager
 * fetched once in init and shared by every request. service dispatches on the URI tokens left on
 * the AdminRequest. With none left, it either puts the current TokenManagerConfig's JSON on the
 * request or forwards to an HTML view. Otherwise the first token must match the update operation,
 * whose handler accepts only POST, builds a new config from the request and hands it to the
 * security manager. The update handler and two identity-store handlers report messages through
 * AdminMacros.sendMessagesIfNotEmpty and end with a parent redirect for HTML or a JSON success,
 * using text from the statically filled strings array.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TokenConfigServlet extends HttpServlet {

  private static final long serialVersionUID =  1L;
  
  /**
   * Set only in init and then read by every request thread, so the handlers depend on init having
   * completed.
   */
  private SiteSecurityManager securityManager = null;
  
  
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      // Any failure reaching the site or its security manager is wrapped as a ServletException, so
      // the servlet does not start without a security manager.
      SiteManager site = SiteManager.getInstance();
      securityManager = site.getSecurityManager();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }
  
  
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    boolean stopFlag = UsersServlet.stopAfterOne;
    // Every exception thrown below, including the not-found ones raised through AdminMacros,
    // leaves this method wrapped in a ServletException.
    try {
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        if (!adminRequest.isLoggedInAdmin()) {
          // Callers who are not logged-in admins take the same not-found route as an unknown
          // operation token.
          AdminMacros.throwResourceNotFoundException(strings[6]);
        }

        TokenManagerConfig tConfig = securityManager.getConfigStore().getTokenManagerConfig();
        // Stored before branching so the forwarded HTML view can read the config from the request.
        request.setAttribute(RequestScopeAttributes.TOKEN_CONFIG, tConfig);
        // An empty token list means the resource itself was requested rather than an operation
        // under it.
        if (adminRequest.getURITokens().size() == 0) {
          ResponseFormat format = adminRequest.getResponseFormat();
          switch (format) {
            case JSON:
            case PJSON:
                // For JSON and PJSON the object is only stored as a request attribute; nothing is
                // written to the response here.
                JSONObject json = tConfig.toJSON();
                request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                break;
            case HTML:
            default:
              // HTML and any other format forward to the view path held in strings[4].
              getServletContext().getRequestDispatcher(strings[4]).forward(request, response);
          }
           
        } else {
          // remove(0) consumes the token, so the list no longer holds it once the handler runs.
          String operationToken = adminRequest.getURITokens().remove(0);
          // Matching ignores case, so any capitalisation of the operation name reaches the update
          // handler.
          if (operationToken.equalsIgnoreCase(strings[5])) {
            handleTokenConfigUpdate(request, response);
          } else {
            AdminMacros.throwResourceNotFoundException(operationToken);
            if (stopFlag) {
              AdminRequest.debugToggle = !AdminRequest.debugToggle;
            }
          }
        }
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }
  
  
  /**
   * Repeats the admin check, refuses non-POST requests, then builds, validates and applies the new
   * token config. An AdminException becomes a request message; if sending it returns false, the
   * handler goes on to the same success output as a completed update.
   */
  private void handleTokenConfigUpdate(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // The same name goes to postOnlyOperation and to each sendMessagesIfNotEmpty call.
    String methodName = strings[7];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[5]);
    }

    // only POST operations allowed for this method
    if (!AdminMacros.postOnlyOperation(request,
                                       response,
                                       getServletContext(),
                                       methodName,
                                       null)) {
      // A false result ends the handler; nothing further is written here.
      return;
    }

    try {
      TokenManagerConfig tConfig = AdminMacros.buildTokenManagerConfigFromRequest(request);

      // Checked before updateTokenConfig, so a true result means the security manager never sees
      // the config built from this request.
      if (AdminMacros.sendMessagesIfNotEmpty(request,
                                           response,
                                           getServletContext(),
                                           methodName)) {
        return;
      }

      securityManager.updateTokenConfig(tConfig);
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request,
                                             response,
                                             getServletContext(),
                                             methodName)) {
        return;
      }
    }

    // Success output depends on the format: HTML clients are redirected to the parent resource,
    // others get a JSON success attribute.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }
  
  
  /**
   * Applies an identity store update using a primary config and a fallback config. Both come from
   * request parameters under different prefixes, and the fallback equals the primary unless the
   * optional parameter named by strings[0] is present. For example, a request without that
   * parameter calls updateIdentityStore(iConfig, iConfig).
   */
  @SuppressWarnings("unused")
private void handleIdentityStoreUpdate(HttpServletRequest request,
                                        HttpServletResponse response)
      throws Exception {
    String methodName = strings[1];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[2]);
    }

    // only POST operations allowed for this method
    if (!AdminMacros.postOnlyOperation(request,
                                       response,
                                       getServletContext(),
                                       methodName,
                                       null)) {
      return;
    }

    IdentityStoreConfig iConfig = null;
    IdentityStoreConfig fallbackConfig = null;
    try {
      iConfig = AdminMacros.buildISConfigFromRequest(strings[3], request);

      if (AdminMacros.sendMessagesIfNotEmpty(request,
                                           response,
                                           getServletContext(),
                                           methodName)) {
        return;
      }
      // Defaulting to the primary means updateIdentityStore always receives a non-absent second
      // argument when a primary was built.
      fallbackConfig = iConfig;
      String s = RequestUtil.getParameterIgnoreCase(strings[0], request); // optional
      if (s != null) {
        fallbackConfig = AdminMacros.buildISConfigFromRequest(strings[0], request);
      }

      // Runs only if no messages were sent after building the primary config.
      securityManager.updateIdentityStore(iConfig, fallbackConfig);
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request,
                                             response,
                                             getServletContext(),
                                             methodName)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Builds primary and fallback configs from the request and asks the security manager whether a
   * connection succeeds. When both builds yield null, message strings[9] is queued and sent. For
   * JSON and PJSON a false result is turned into an AdminException, which the catch below reports.
   * Other formats get the boolean as a request attribute and are forwarded to the path in
   * methodName.
   */
  private void handleIdentityStoreTest(HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    String methodName = strings[10];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[8]);
    }

    // only POST operations allowed for this method
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(),
        methodName, null)) {
      return;
    }

    IdentityStoreConfig iConfig = null;
    IdentityStoreConfig fallbackConfig = null;
    try {
      iConfig = AdminMacros.buildISConfigFromRequest(strings[3], request);
      // Unlike the update handler, the fallback is built unconditionally rather than defaulting to
      // the primary.
      fallbackConfig = AdminMacros.buildISConfigFromRequest(strings[0], request);

      if (iConfig  == null && fallbackConfig == null) {
        adminRequest.addMessage(strings[9]);
        if (AdminMacros.sendMessagesIfNotEmpty(request, response,
            getServletContext(), methodName)) {
          return;
        }
      }
      boolean connection = securityManager.testIdentityStoreConfig(iConfig, fallbackConfig);

      switch (adminRequest.getResponseFormat()) {
        case JSON:
        case PJSON:
          if (!connection) {
            // Thrown inside the try, so it is caught below and reported as a message rather than
            // escaping the handler.
            throw new AdminException(AdminRestLogCode.IDENTITY_STORE_NOT_REACHED);
          }
          AdminMacros.setJSONResponseSuccess(null, request);
          break;
        default:
          // The boolean is autoboxed to Boolean for the request attribute read by the forwarded
          // view.
          request.setAttribute(RequestScopeAttributes.TEST_CONNECTION, connection);
          getServletContext().getRequestDispatcher(methodName)
              .forward(request, response);
      }

    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response,
          getServletContext(), methodName)) {
        return;
      }
      
      // Reached only when an AdminException occurred but sending its message returned false.
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
        AdminMacros.redirectToParent(request, response);
      } else {
        AdminMacros.setJSONResponseSuccess(null, request);
      }
    }
  }

  /**
   * Filled once by the static block, shared by all instances and read only by index.
   */
  private static final String[] strings;

  // strings are kept XOR-encoded and decoded once when the class loads
  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    // Each entry is decoded independently into a fresh char array, so entries of any length,
    // including zero, are handled.
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        // The key depends only on the position modulo 5, so the keys repeat every five characters;
        // index 7 uses the same key as index 2.
        switch (i % 5) {
          case 0:
            key = 19;
            break;
          case 1:
            key = 63;
            break;
          case 2:
            key = 80;
            break;
          case 3:
            key = 106;
            break;
          default:
            key = 53;
            break;
        }
        // XOR with the same key is its own inverse, so applying it once per character restores the
        // stored text.
        chars[i] = (char) (chars[i] ^ key);
      }
      // intern returns the pooled instance, so equal decoded strings share one object.
      decoded[n] = new String(chars).intern();
    }
    // Assigned only after every entry is decoded, so the final field is set exactly once and never
    // seen partly filled.
    strings = decoded;
  }
}
