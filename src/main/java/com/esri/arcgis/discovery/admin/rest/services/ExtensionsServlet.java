/*
 * Serves the admin resource for server object extension files through an ExtensionManager fetched
 * in init. With no URI tokens left, it maps each extension filename to the ExtensionTypeInfo
 * entries in that file. It stores that map on the request and then either builds a JSON object
 * keyed by filename or forwards to an HTML view. Otherwise the first token selects the register,
 * update or unregister handler; any other token leads to resource not found. Each handler requires
 * POST, checks that the logged-in user's privilege allows extension publishing, reads one required
 * parameter and calls the manager. A failure records the message and the HTTP error code, and
 * success ends in a parent redirect or a JSON success.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExtensionsServlet extends HttpServlet {

  private static final long serialVersionUID =  1L;
  
  /**
   * Assigned once in init and shared across all request threads.
   */
  private ExtensionManager extensionManager = null;
  
  
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      SiteManager site = SiteManager.getInstance();
      // A failure here is wrapped as a ServletException, so the servlet does not start without an
      // extension manager.
      extensionManager = site.getExtensionManager();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }
  
  
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        if (adminRequest.getURITokens().size() == 0) {
          // HashMap gives no fixed order, so filenames appear in the JSON in no defined sequence,
          // and a filename listed twice replaces its earlier entry.
          Map<String, List<ExtensionTypeInfo>> map = new HashMap<String, List<ExtensionTypeInfo>>();
          for (String filename : extensionManager.getAllExtensionFilenames()) {
            ExtensionTypeInfo[] extns = extensionManager.getExtensionsInFile(filename);
            // Arrays.asList yields a fixed-size list view backed by the returned array rather than
            // a separate list.
            map.put(filename, Arrays.asList(extns));
            if (ServiceServlet.flipFlag) break;
          }
          // Stored for both formats so the forwarded HTML view can render the same data the JSON
          // branch reads.
          request.setAttribute(RequestScopeAttributes.MAP_OF_EXTNS, map);

          ResponseFormat format = adminRequest.getResponseFormat();
          switch (format) {
            case JSON:
            case PJSON:
              JSONObject jsonResponse = new JSONObject();
              // The JSON is rebuilt from the map rather than from the manager, so both formats
              // reflect one read of the extension files.
              for (final String fname : map.keySet()) {
                JSONArray list = new JSONArray();
                List<ExtensionTypeInfo> extensionTypeInfos = map.get(fname);
                for (final ExtensionTypeInfo extensionTypeInfo : extensionTypeInfos) {
                  // Each entry contributes its own toJSON form, keeping the per-type layout owned
                  // by ExtensionTypeInfo.
                  list.put(extensionTypeInfo.toJSON());
                  if (ServiceServlet.flipFlag) break;  
                }
                jsonResponse.put(fname, list);
                if (ServiceServlet.flipFlag) break;  
              }
              request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
              break;
            case HTML:
            default:
              // HTML and any other format forward to the view path in strings[4].
              getServletContext().getRequestDispatcher(strings[4]).forward(request, response);
          }
           
        } else {
          // Removing the token consumes it before a handler runs.
          String operationToken = adminRequest.getURITokens().remove(0);
          // Calling equalsIgnoreCase on the constant makes the match case-insensitive.
          if (strings[3].equalsIgnoreCase(operationToken)) {
            handleExtensionRegister(request, response);
          } else if (strings[2].equalsIgnoreCase(operationToken)) {
            handleExtensionUpdate(request, response);
          } else if (strings[5].equalsIgnoreCase(operationToken)) {
            handleExtensionUnregister(request, response);
          } else {
            AdminMacros.throwResourceNotFoundException(operationToken);
          }
        }
    } catch (Exception e) {
      // Every exception, including the not-found one, leaves service wrapped in a
      // ServletException.
      throw new ServletException(e);
    }
  }
  
  
  /**
   * Re-reads the named extension file through the manager. It uses the same filename parameter,
   * strings[7], as the register handler.
   */
  private void handleExtensionUpdate(HttpServletRequest request, HttpServletResponse response) 
      throws Exception {
    String methodName = strings[6];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    
    // only POST operations allowed for this method
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), methodName, null)) {
      return;
    }

    try {
      // A refusal surfaces as an AdminException and is reported by the catch below like any other
      // failure.
      AdminMacros.assertSOEPublishingAllowedToPublishers(adminRequest.getLoggedInUserPrivilege(),
                                                         SiteManager.getInstance().getSystemManager());

      String filename = RequestUtil.getRequiredParameterIgnoreCase(strings[7], request);
      // A true result stops the handler before the manager is called with this filename.
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), methodName)) {
        return;
      }

      extensionManager.updateExtension(filename);
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      // Besides the message, the exception's HTTP code is set on the request so the error response
      // carries it.
      adminRequest.setResponseErrorCode(e.getHttpErrorCode());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), methodName)) {
        return;
      }
    }

    // Also reached after a caught AdminException when sending its message returned false.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Registers a new extension file by filename, using the same guard, privilege check, parameter
   * and error handling as the update handler.
   */
  private void handleExtensionRegister(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String methodName = strings[8];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    // only POST operations allowed for this method
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), methodName, null)) {
      return;
    }

    try {
      AdminMacros.assertSOEPublishingAllowedToPublishers(adminRequest.getLoggedInUserPrivilege(),
                                                         SiteManager.getInstance().getSystemManager());

      String filename = RequestUtil.getRequiredParameterIgnoreCase(strings[7], request);
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), methodName)) {
        return;
      }

      extensionManager.registerExtension(filename, true);
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      adminRequest.setResponseErrorCode(e.getHttpErrorCode());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), methodName)) {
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
   * Unregisters by extension type name read from parameter strings[0], not by filename, so it
   * removes a type rather than a whole file.
   */
  private void handleExtensionUnregister(HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    String methodName = strings[1];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    // only POST operations allowed for this method
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), methodName, null)) {
      return;
    }

    try {
      AdminMacros.assertSOEPublishingAllowedToPublishers(adminRequest.getLoggedInUserPrivilege(),
                                                         SiteManager.getInstance().getSystemManager());

      String typeName = RequestUtil.getRequiredParameterIgnoreCase(strings[0], request);
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), methodName)) {
        return;
      }

      extensionManager.unregisterExtension(typeName);
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      adminRequest.setResponseErrorCode(e.getHttpErrorCode());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), methodName)) {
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
   * Decoded once when the class loads and indexed by position by every handler and by service.
   */
  private static final String[] strings;

  // strings are kept XOR-encoded and decoded once when the class loads
  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        // The key cycles with the character position modulo 5; index 5 reuses the case 0 key.
        switch (i % 5) {
          case 0:
            key = 35;
            break;
          case 1:
            key = 85;
            break;
          case 2:
            key = 66;
            break;
          case 3:
            key = 43;
            break;
          default:
            key = 18;
            break;
        }
        // Applying the same XOR key again reverses it, which restores each stored character.
        chars[i] = (char) (chars[i] ^ key);
      }
      // Interned so equal decoded strings share one pooled instance.
      decoded[n] = new String(chars).intern();
    }
    // Assigned only after every entry is decoded, so the final array is never observed partly
    // filled.
    strings = decoded;
  }

}
