/*
 * Serves the collection of registered server directories. service builds a list of every
 * non-system directory, plus the first system directory from the configuration store, which takes
 * the cleanup mode and maximum file age of the first uploads directory; the list can then be
 * narrowed to public types. With no further URI tokens the list is shown as an HTML page or left
 * as JSON in a request attribute. Otherwise the next token either names a directory, which is
 * stored as an attribute and passed to a named dispatcher, or selects one of two registration
 * operations. Both operations require a logged-in administrator, use the SystemManager set in
 * init, and report AdminException messages through AdminMacros.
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

public class ServerDirCollectionServlet
  extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  /**
   * Set once in init from the SiteManager singleton and shared by every request this servlet
   * instance handles; it stays null until init has run.
   */
  private SystemManager systemManager = null;
  /**
   * Holds parameter names, dispatcher targets, operation names and URI tokens. The static block
   * below fills it once, when the class loads, before any request can read it.
   */
  private static final String[] stringTable;
  
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "" };
    stringTable = new String[encoded.length];
    // Entries are decoded one by one, so stringTable[i] always comes from encoded[i] and both
    // arrays have the same length.
    for (int i = 0; i < encoded.length; i++) {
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
      // The mask depends only on the character's position modulo 5. For example, index 7 gives 7 %
      // 5 = 2 and uses the case 2 mask. Applying the same XOR twice restores the input.
      switch (i % 5)
      {
      case 0: 
        mask = 67;
        break;
      case 1: 
        mask = 42;
        break;
      case 2: 
        mask = 25;
        break;
      case 3: 
        mask = 68;
        break;
      default: 
        mask = 117;
        break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    // Interning lets equal decoded constants share one String instance.
    return new String(chars).intern();
  }
  
  @Override
  public void init(ServletConfig config)
    throws ServletException
  {
    // super.init must run first so that getServletContext and the stored config work in later
    // calls.
    super.init(config);
    try
    {
      this.systemManager = SiteManager.getInstance().getSystemManager();
    }
    catch (Exception e)
    {
      // A ServletException thrown from init stops the container from putting the servlet into
      // service, so requests never see a null systemManager.
      throw new ServletException(e);
    }
  }
  
  protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    try
    {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      
      // Holds every registered directory, system ones included; the loop below filters out the
      // system ones.
      ServerDirectory[] allDirectories = this.systemManager.getAllDirectories();
      
      // Only the first SYSTEM entry from the config store is used. It is read fresh on each
      // request, not from the manager's list.
      ServerDirectory rootDir = SiteManager.getInstance().getConfigStore().getAllServerDirs(ServerDirectoryType.SYSTEM)[0];
      
      ServerDirectory uploadsDir = SiteManager.getInstance().getConfigStore().getAllServerDirs(ServerDirectoryType.UPLOADS)[0];
      // The listed system directory reports the cleanup mode and maximum file age of the first
      // uploads directory; both values are set on the object the config store returned.
      rootDir.setCleanupMode(uploadsDir.getCleanupMode());
      rootDir.setMaxFileAge(uploadsDir.getMaxFileAge());
      
      List<ServerDirectory> list = new ArrayList();
      // Removes every SYSTEM entry from the manager's list, so the config store's system
      // directory, appended after the loop, appears exactly once and always last.
      for (ServerDirectory aDir : allDirectories)
      {
        if (!aDir.getDirectoryType().equals(ServerDirectoryType.SYSTEM)) {
          list.add(aDir);
        }
      }
      list.add(rootDir);
      // This optional parameter is looked up case-insensitively. When it is absent, the full list
      // is kept.
      String parameterExcludePrivateDirs = RequestUtil.getParameterIgnoreCase(
        stringTable[8], request);
      
      boolean excludePrivateServerDirs = false;
      if ((parameterExcludePrivateDirs != null) && 
        (Boolean.valueOf(parameterExcludePrivateDirs).equals(Boolean.valueOf(false)))) {
        excludePrivateServerDirs = true;
      }
      if (excludePrivateServerDirs)
      {
        List<ServerDirectory> publicDirs = new ArrayList();
        for (ServerDirectory dir : list)
        {
          if (dir.getDirectoryType().isPublic()) {
            publicDirs.add(dir);
          }
        }
        // The filter keeps the list's order, so the system directory stays last if its type is
        // public.
        allDirectories = publicDirs.toArray(new ServerDirectory[0]);
      }
      else
      {
        allDirectories = list.toArray(new ServerDirectory[0]);
      }
      List<String> uriTokens = adminRequest.getURITokens();
      // The URI tokens left after this servlet's own path decide the response. With none, the
      // collection is shown; otherwise the first token is consumed and routed.
      switch (uriTokens.size())
      {
      case 0: 
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
          // The forwarded HTML page reads the directory array from this attribute.
          request.setAttribute(RequestScopeAttributes.ARRAY_OF_DIRECTORIES, allDirectories);
          getServletContext().getRequestDispatcher(stringTable[7]).forward(request, response);
        }
        else
        {
          JSONObject responseJSONObject = ServerDirectory.toJSON(allDirectories);
          // The JSON object is only stored on the request for later rendering; nothing is written
          // to the response here.
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, responseJSONObject);
        }
        break;
      default: 
        // Removing the token changes the shared AdminRequest, so the servlet reached through the
        // forward sees only the tokens after the directory name.
        String token = uriTokens.remove(0);
        // Directory names are matched case-sensitively and before the operation tokens, so a
        // directory whose name equals an operation token hides that operation. Only directories
        // that passed the public filter can match.
        for (ServerDirectory aDir : allDirectories)
        {
          if (aDir.getName().equals(token))
          {
            request.setAttribute(RequestScopeAttributes.SERVER_DIR, aDir);
            getServletContext().getNamedDispatcher(stringTable[6]).forward(request, response);
            
            // Returning right after the forward keeps the operation checks below from running on
            // the same request.
            return;
          }
        }
        // Operation tokens are compared case-insensitively, unlike directory names.
        if (token.equalsIgnoreCase(stringTable[5]))
        {
          createDirectory(request, response);
        }
        else if (token.equalsIgnoreCase(stringTable[0]))
        {
          createDirectories(request, response);
        }
        else
        {
          // An unknown token becomes a ResourceNotFoundException carrying the token, which the
          // catch below wraps.
          throw new ResourceNotFoundException(
            AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(
            token).message());
        }
        break;
      }
    }
    catch (Exception e)
    {
      // Every failure, the not-found case included, leaves service as a ServletException with the
      // original exception as its cause.
      throw new ServletException(e);
    }
  }
  
  private void createDirectory(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    String operation = stringTable[3];
    
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    // A caller who is not a logged-in administrator gets the same not-found error as an unknown
    // token.
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(stringTable[5]);
    }
    // A false result means AdminMacros has already dealt with the response, so the method stops
    // without registering anything.
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), 
      operation, null)) {
      return;
    }
    ServerDirectory serverDir = null;
    try
    {
      // Builds the directory from the request parameters and registers it. A failure in either
      // step arrives as an AdminException.
      serverDir = AdminMacros.buildSrvDirFromRequest(request);
      this.systemManager.registerDirectory(serverDir);
    }
    catch (AdminException e)
    {
      // The error message is queued on the AdminRequest. If sendMessagesIfNotEmpty reports that it
      // sent the messages, the method ends here.
      adminRequest.addMessage(e.getMessage());
      
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation)) {
        return;
      }
    }
    List<String> serverDirMessages = new ArrayList();
    // For sharable directory types, a subfolder under the directory path is listed. More than one
    // entry there raises a sharing warning, which is both logged and returned to the client; zero
    // or one entry passes silently.
    if (serverDir.getDirectoryType().isSharable())
    {
      File dir = new File(
        serverDir.getDirectoryPath() + File.separator + stringTable[2]);
      if (dir.listFiles().length > 1)
      {
        serverDirMessages.add(AdminRestLogCode.WARNING_SERVER_DIR_PATH_IS_SHARED.params(serverDir.getDirectoryPath()).message());
        
        LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).log(Level.WARNING, 
          AdminRestLogCode.WARNING_SERVER_DIR_PATH_IS_SHARED.params(serverDir.getDirectoryPath()), 
          new String[] { "" });
      }
    }
    // HTML clients with warnings see the messages page, and HTML clients without warnings are
    // redirected to the parent resource. JSON clients always get a success result carrying the
    // warnings.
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
        AdminMacros.redirectToParent(request, response);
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
      // The array under this key is empty when no sharing warning was raised.
      paramsMap.put(stringTable[4], messages);
      AdminMacros.setJSONResponseSuccess(paramsMap, request);
    }
  }
  
  private void createDirectories(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    String operation = stringTable[1];
    
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(stringTable[0]);
    }
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), 
      operation, null)) {
      return;
    }
    try
    {
      // Parsing may record messages on the AdminRequest instead of throwing. Any recorded message
      // stops the operation before registration, so no directory in the batch is registered.
      ServerDirectory[] serverDirs = AdminMacros.buildSrvDirArrayFromRequest(request);
      if (adminRequest.hasMessages())
      {
        AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation);
        return;
      }
      // The whole batch is registered in one call.
      this.systemManager.registerDirectories(serverDirs);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation)) {
        return;
      }
    }
    // Unlike the single-directory operation, this one runs no sharing check, so a successful HTML
    // response is always a redirect to the parent.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }
}
