/*
 * Handles one server directory, which the collection servlet finds and stores in the SERVER_DIR
 * request attribute before forwarding here. With no URI tokens left, it shows that directory as an
 * HTML page or leaves its JSON in a request attribute. Otherwise the next token selects delete,
 * clean or edit, and edit is accepted only for public directory types. Each operation requires a
 * logged-in administrator and passes the AdminMacros POST check. It then acts through the
 * SystemManager set in init, or on the directory itself. Finally it redirects HTML clients two
 * levels up the URI or records a JSON success.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerDirServlet
  extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  /**
   * Set once in init from the SiteManager singleton and shared by all requests.
   */
  private SystemManager systemManager = null;
  
  @Override
  public void init(ServletConfig config)
    throws ServletException
  {
    super.init(config);
    try
    {
      this.systemManager = SiteManager.getInstance().getSystemManager();
    }
    catch (Exception e)
    {
      // Failing init here keeps the servlet out of service, so service never runs with a null
      // systemManager.
      throw new ServletException(e);
    }
  }
  
  protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    try
    {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      
      // getAttribute returns null when the collection servlet's lookup did not run first, so every
      // path below depends on that forward.
      ServerDirectory serverDir = (ServerDirectory)request.getAttribute(RequestScopeAttributes.SERVER_DIR);
      List<String> uriTokens = adminRequest.getURITokens();
      switch (uriTokens.size())
      {
      case 0: 
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
          // The forwarded page reads the directory from the same SERVER_DIR attribute.
          getServletContext().getRequestDispatcher(
            stringTable[1]).forward(request, 
            response);
        }
        else
        {
          // The JSON is only stored on the request; nothing is written to the response here.
          JSONObject responseJSONObject = ServerDirectory.toJSON(serverDir);
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, responseJSONObject);
        }
        break;
      default: 
        // Only one token is consumed; the operations ignore any tokens left after it.
        String token = uriTokens.remove(0);
        if (token.equalsIgnoreCase(stringTable[0])) {
          deleteDirectory(request, response);
        } else if (token.equalsIgnoreCase(stringTable[3])) {
          cleanDirectory(request, response);
        } else if ((token.equalsIgnoreCase(stringTable[2])) && 
          (serverDir.getDirectoryType().isPublic())) {
          editDirectory(request, response);
        } else {
          throw new ResourceNotFoundException(
            AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(
            token).message());
        }
        break;
      }
    }
    catch (Exception e)
    {
      // Every failure, including not-found, leaves as a ServletException wrapping the cause.
      throw new ServletException(e);
    }
  }
  
  private void deleteDirectory(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    String operation = stringTable[5];
    
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!adminRequest.isLoggedInAdmin()) {
      // A caller who is not a logged-in administrator gets the not-found error, not a permission
      // error.
      AdminMacros.throwResourceNotFoundException(stringTable[0]);
    }
    ServerDirectory serverDir = (ServerDirectory)request.getAttribute(RequestScopeAttributes.SERVER_DIR);
    // A false result means AdminMacros has already handled the response, so nothing is
    // unregistered.
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), 
      operation, null)) {
      return;
    }
    try
    {
      // Job registry, input, uploads and KML directories are refused. Throwing AdminException
      // sends the refusal through the same message handling as a failed unregister.
      if ((serverDir.getDirectoryType() == ServerDirectoryType.JOBREGISTRY) || 
        (serverDir.getDirectoryType() == ServerDirectoryType.INPUT) || 
        (serverDir.getDirectoryType() == ServerDirectoryType.UPLOADS) || 
        (serverDir.getDirectoryType() == ServerDirectoryType.KML)) {
        throw new AdminException(
          serverDir.getDirectoryType() + stringTable[6]);
      }
      // The directory is removed by name, not by the object taken from the request attribute.
      this.systemManager.unregisterDirectory(serverDir.getName());
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      // HTML clients go two levels up the URI; JSON clients get a success result with no extra
      // fields.
      AdminMacros.redirectToGrandParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }
  
  private void cleanDirectory(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    String operation = stringTable[4];
    
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(stringTable[3]);
    }
    ServerDirectory serverDir = (ServerDirectory)request.getAttribute(RequestScopeAttributes.SERVER_DIR);
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), 
      operation, null)) {
      return;
    }
    // clean has no AdminException handling here, so any exception it raises goes up to service and
    // becomes a ServletException.
    serverDir.clean();
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToGrandParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }
  
  private void editDirectory(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    String operation = stringTable[9];
    
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(stringTable[2]);
    }
    ServerDirectory serverDir = (ServerDirectory)request.getAttribute(RequestScopeAttributes.SERVER_DIR);
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), 
      operation, null)) {
      return;
    }
    try
    {
      // The edited directory is rebuilt from the request parameters and replaces the attribute
      // value. The sharing check below uses the rebuilt object's type and path.
      serverDir = AdminMacros.buildSrvDirFromRequest(request);
      this.systemManager.editDirectory(serverDir);
    }
    catch (AdminException e)
    {
      // The error is queued and, if sendMessagesIfNotEmpty sends it, the method stops before the
      // sharing check.
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation)) {
        return;
      }
    }
    List<String> serverDirMessages = new ArrayList();
    // As in directory creation, more than one entry in the listed subfolder of a sharable
    // directory raises a warning that is logged and returned to the client.
    if (serverDir.getDirectoryType().isSharable())
    {
      File dir = new File(
        serverDir.getDirectoryPath() + File.separator + stringTable[7]);
      if (dir.listFiles().length > 1)
      {
        serverDirMessages.add(AdminRestLogCode.WARNING_SERVER_DIR_PATH_IS_SHARED.params(serverDir.getDirectoryPath()).message());
        
        LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).log(Level.WARNING, 
          AdminRestLogCode.WARNING_SERVER_DIR_PATH_IS_SHARED.params(serverDir.getDirectoryPath()), 
          new String[] { "" });
      }
    }
    // HTML clients with warnings see the messages page, and HTML clients without warnings are
    // redirected two levels up. JSON clients always get success with a warnings array, which may
    // be empty.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      if (serverDirMessages.size() > 0)
      {
        for (String messageString : serverDirMessages)
        {
          adminRequest.addMessage(messageString);
        }
        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation)) {
          return;
        }
      }
      else
      {
        AdminMacros.redirectToGrandParent(request, response);
      }
    }
    else
    {
      JSONArray messages = new JSONArray();
      for (String messageString : serverDirMessages)
      {
        messages.put(messageString);
      }
      Map paramsMap = new HashMap();
      paramsMap.put(stringTable[8], messages);
      AdminMacros.setJSONResponseSuccess(paramsMap, request);
    }
  }
  
  /**
   * Declared after the methods but filled by the static block below when the class loads, so it is
   * ready before service can run.
   */
  private static final String[] stringTable;
  
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
    stringTable = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      // Each index is decoded separately, so stringTable[i] always comes from encoded[i].
      stringTable[i] = decode(encoded[i]);
    }
  }
  
  // Decodes an obfuscated string constant with a repeating XOR mask.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // The mask is picked by position modulo 5. For example, index 3 uses the case 3 mask, and
      // index 8 does too.
      switch (i % 5)
      {
      case 0: 
        mask = 23;
        break;
      case 1: 
        mask = 4;
        break;
      case 2: 
        mask = 115;
        break;
      case 3: 
        mask = 82;
        break;
      default: 
        mask = 61;
        break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    // The decoded value is interned so equal constants share one instance.
    return new String(chars).intern();
  }
}
