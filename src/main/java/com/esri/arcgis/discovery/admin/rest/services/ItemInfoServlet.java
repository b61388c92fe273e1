/*
 * Handles admin REST requests for one service's item info: showing it, updating it, deleting it,
 * uploading an item file and downloading an uploaded file. The service method resolves the folder,
 * service name and type into a Service, stores it on the request and picks a handler from the
 * first remaining URI token. Each handler re-reads the admin request, folder and service through
 * RequestUtil and calls the shared ServiceManager obtained in init. Results go out either as an
 * HTML redirect or forward, or as a JSON object placed in a request attribute. Operation names,
 * tokens, field names and page paths come from the static string table decoded when the class
 * loads.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.dataspace.DataspaceUtil;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * Servlet for REST API for managing service item info
 */
public class ItemInfoServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  
  /**
   * Set once in init from the SiteManager singleton and then shared by every request this servlet
   * instance handles.
   */
  private ServiceManager serviceManager = null;

  @Override
  public void init(ServletConfig config) throws ServletException {
    // Any failure while fetching the service manager is wrapped in a ServletException, so the
    // servlet does not come into service without a manager.
    super.init(config);
    try {
      serviceManager = SiteManager.getInstance().getServiceManager();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }
  
  /**
   * Every HTTP method goes through here. Any exception, including a missing service, is rethrown
   * as a ServletException rather than turned into a response body.
   */
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
      // The character encoding has to be set before any parameter is read, or the request body
      // would be decoded with the container's default.
      request.setCharacterEncoding( strings[3] );
      
      AdminRequest adminRequest = RequestUtil.getAdminRequest( request );

      Folder folder = RequestUtil.getFolder( request );
      
      String serviceName = (String)request.getAttribute( RequestScopeAttributes.SERVICE_NAME );
      String serviceType = (String)request.getAttribute( RequestScopeAttributes.SERVICE_TYPE );

      // The lookup needs all three parts. A name that exists in another folder or under another
      // type is not found here.
      Service service = serviceManager.getService(folder.getName(), serviceName, serviceType);
      
      if (null == service) {
        String message = AdminRestLogCode.SERVICE_CONFIG_NOT_FOUND.params(serviceName, serviceType).message();
        throw new Exception(message);
      }
      // Stored on the request before dispatch so that later steps in this request can reach the
      // resolved service.
      request.setAttribute(RequestScopeAttributes.SERVICE, service);
      
      List<String> uriTokens = adminRequest.getURITokens();
      if (uriTokens.size() == 0) {
        // no further tokens: return the item info
        getItemInfo(request, response, uriTokens);
      } else {

        // remove(0) changes the token list in place, so only the tokens after the handler token
        // reach downloadItemContent.
        String secondToken = uriTokens.remove(0);
        if (strings[2].equalsIgnoreCase(secondToken)) {
          updateItemInfo(request, response);
        } else if (strings[4].equalsIgnoreCase(secondToken)) {
          uploadItem(request, response);
        } else if (strings[5].equalsIgnoreCase(secondToken)) {
          deleteItemInfo(request, response);
        } else {
          // any other token names an uploaded item file
          downloadItemContent(request, response, secondToken, uriTokens);
        }
      }
    }catch(Exception e){
      throw new ServletException(e);
    }
    
  }
  
  /**
   * The current item info is read and stored on the request before the POST check. If
   * postOnlyOperation returns false, nothing is updated. Otherwise the new info is built from the
   * request and saved.
   */
  private void updateItemInfo( HttpServletRequest request, HttpServletResponse response ) throws Exception {
    AdminRequest adminRequest = RequestUtil.getAdminRequest( request );
    
    Folder folder = RequestUtil.getFolder( request );
    
    Service service = RequestUtil.getService( request );

    String operationName = strings[1];
    ServiceItemInfo serviceItemInfo = null;
    try
    {
      serviceItemInfo = serviceManager.getServiceItemInfo( 
          folder.getName(), service.getName(), service.getType() );
      
      if ( null != serviceItemInfo )
      {
        request.setAttribute( RequestScopeAttributes.SERVICE_ITEM_INFO, serviceItemInfo );
      }
      
      if ( !AdminMacros.postOnlyOperation( request, response, getServletContext(),
          operationName, null) )
      {
        return;
      }
      
      serviceItemInfo = AdminMacros.buildServiceItemInfoFromRequest( request );
      
      serviceManager.updateServiceItemInfo( folder.getName(), 
          service.getName(), service.getType(), serviceItemInfo );
    }
    catch( AdminException e )
    {
      // Errors are queued as messages on the admin request. Only when sendMessagesIfNotEmpty
      // reports that it sent them does the method return before the success response.
      adminRequest.addMessage( e.getMessage() );
      if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), operationName ) )
      {
        return;
      }
    }
    
    if ( adminRequest.getResponseFormat( ) == ResponseFormat.HTML )
    {
      AdminMacros.redirectToParent( request, response );
    }
    else
    {
      AdminMacros.setJSONResponseSuccess( null, request );
    }    
  }  

  /**
   * The HTML format forwards to the page path from the string table. Other formats place the item
   * info as JSON in the JSON_RESPONSE attribute, and an empty JSONObject when the service has no
   * item info.
   */
  private void getItemInfo( HttpServletRequest request, HttpServletResponse response, List<String> uriTokens ) throws Exception {
	  String page = strings[10];

    AdminRequest adminRequest = RequestUtil.getAdminRequest( request );

    Folder folder = RequestUtil.getFolder( request );
    
    Service service = RequestUtil.getService( request );
        
    
    ServiceItemInfo serviceItemInfo = null;
    try
    {
      serviceItemInfo = serviceManager.getServiceItemInfo( 
          folder.getName(), service.getName(), service.getType() );
      
      if ( null != serviceItemInfo )
      {
        request.setAttribute( RequestScopeAttributes.SERVICE_ITEM_INFO, serviceItemInfo );
      }
      
      if ( adminRequest.getResponseFormat( ) == ResponseFormat.HTML )
      {
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher( page );
        dispatcher.forward( request, response );
      }
      else
      {
        JSONObject jsonResponse = new JSONObject();
        if ( null != serviceItemInfo )
        {
          jsonResponse = serviceItemInfo.toJSON();
        }
        request.setAttribute( RequestScopeAttributes.JSON_RESPONSE, jsonResponse );
      }    
    }
    catch( AdminException e )
    {
      adminRequest.addMessage( e.getMessage() );
      if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), page ) )
      {
        return;
      }
    }
    return;
  }
  
  /**
   * The POST check runs before the try block, so a rejected method returns before any delete is
   * attempted.
   */
  private void deleteItemInfo( HttpServletRequest request, HttpServletResponse response ) throws Exception {
    AdminRequest adminRequest = RequestUtil.getAdminRequest( request );
    
    Folder folder = RequestUtil.getFolder( request );
    
    Service service = RequestUtil.getService( request );

    String operationName = strings[0];
    if ( !AdminMacros.postOnlyOperation( request, response, getServletContext(),
        operationName, null) )
    {
      return;
    }
    
    try
    {
      serviceManager.deleteServiceItemInfo( folder.getName(), 
          service.getName(), service.getType() );
          
      if ( adminRequest.getResponseFormat( ) == ResponseFormat.HTML )
      {
        AdminMacros.redirectToParent( request, response );
      }
      else
      {
        AdminMacros.setJSONResponseSuccess( null, request );
      }      
    }
    catch( AdminException e )
    {
      adminRequest.addMessage( e.getMessage() );
      if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), operationName ) )
      {
        return;
      }
    }
    
    return;
  }  
  /**
   * firstToken is the item name taken off the URI. Any further tokens form a sub-path beneath it,
   * and the combined relative path names the uploaded file to stream back.
   */
  private void downloadItemContent(HttpServletRequest request, HttpServletResponse response, String firstToken, List<String> uriTokens)
              throws Exception {
    AdminRequest adminRequest = RequestUtil.getAdminRequest( request );

    Folder folder = RequestUtil.getFolder( request );
    
    Service service = RequestUtil.getService( request );
    
    try{
      // For example, firstToken "docs" with the remaining tokens joined to "a.pdf" gives the item
      // path "docs" + File.separator + "a.pdf".
      String subPath = DataspaceUtil.joinStrings( uriTokens, "" );
      String itempath = firstToken;
      if ((null != subPath) && (subPath.length() > 0)){
        itempath += File.separator + subPath;
      }
      // The path check runs before the service manager is asked for the content, so a path that
      // would leave the folder is reported as not found.
      if (!isRelativeWithinFolder(itempath)){
        AdminMacros.throwResourceNotFoundException( itempath );
      }
      ServiceItemInfo.UploadContent uploadContent = serviceManager.
        getServiceItemInfoUploadedContent( folder.getName(), 
          service.getName(), service.getType(), itempath );
      
      // A null result and a zero-length result are both reported as not found for the same item
      // path.
      if( uploadContent == null || uploadContent.length()==0){
        AdminMacros.throwResourceNotFoundException( itempath );
      }
      // The inner finally closes the content stream whether or not the download response is
      // written successfully.
      try
      {
        AdminMacros.handleDownloadFileResponse( request, response, adminRequest, uploadContent.getFilename(), uploadContent.length(), uploadContent.getContent() );
      }
      finally
      {
        uploadContent.close();
      }
    }catch (Exception e){
      // Every exception in this method, including a not-found result, becomes a message sent with
      // the page path from the string table.
      adminRequest.addMessage( e.getMessage() );
      String page = strings[6];
      if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), page ) )
      {
        return;
      }
    }
    return;
  }
  
  // Checks that a relative item path cannot leave the folder it is resolved against
  private static boolean isRelativeWithinFolder(String path) {
    Path normalized = Paths.get(path).normalize();
    // Normalizing first removes "." and resolvable ".." segments. For example, "a/./b" becomes
    // "a/b" and passes, while "a/../../b" becomes "../b" and fails the startsWith("..") test.
    return normalized.getRoot() == null && !normalized.isAbsolute()
        && !normalized.startsWith("..");
  }

  /**
   * The upload needs a multipart POST that has a non-empty value field and a file part, both
   * matched by name from the string table without regard to case. If a field appears more than
   * once, the last matching part wins.
   */
  @SuppressWarnings("unchecked")
  private void uploadItem( HttpServletRequest request, HttpServletResponse response ) throws Exception {
    // When this shared flag is true, the loop stops at the first part that is not the matching
    // value field, because the continue for that field skips the break check.
    boolean flip = ServiceServlet.flipFlag;
	  String operationName = strings[7];
    
    AdminRequest adminRequest = RequestUtil.getAdminRequest( request );
    
    Folder folder = RequestUtil.getFolder( request );
    
    Service service = RequestUtil.getService( request );
    
    try
    {
      if ( !AdminMacros.postOnlyOperation( request, response, getServletContext(),
          operationName, null) )
      {
        return;
      }
      
      String value = null;
      
      // A request that is not multipart is rejected before any parts are read.
      if ( !adminRequest.isMultipart() )
      {
        throw new Exception( AdminRestLogCode.MUST_BE_MULITPART.message() );
      }
      
      List items = adminRequest.getMultipartContent();

        // Messages already queued on the request, for example from reading the multipart content,
        // end the operation before any part is examined.
        if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), operationName ) )
        {
          return;
        }

        Iterator iter = items.iterator();
        String fileName = null;
        InputStream fieldStream = null;
        while (iter.hasNext()) 
        {
          FileItem item = (FileItem)iter.next();
          // The item is a form field
          String itemName;
          if (item.isFormField()) 
          {
            itemName = item.getFieldName();
            if ( itemName.equalsIgnoreCase(strings[8] ) )
            {
              value = item.getString();              
              // An empty string is turned into null, so the check after the loop treats an empty
              // value the same as a missing one.
              if ( ( null == value ) || ( value.equals( "" ) ) )
              {
                value = null;
              }
              continue;
            }
          } 
          // The item is an uploaded file
          else 
          {
            itemName = item.getFieldName();

            if ( itemName.equalsIgnoreCase( strings[9] ) )
            {            
              // The name might include the full path; keep only the file name.
              fileName = item.getName();
              // Only the last name element is kept, so "dir/a.txt" is stored as "a.txt".
              fileName = new File( fileName ).getName();
              
              fieldStream = item.getInputStream();
            }
          }
          if(flip){
            break;
          }
        }
      
        // The file stream that is already open is closed before this error is thrown, because it
        // will not be handed to the service manager.
        if ( null == value || value.length() == 0)
        {
          if ( fieldStream != null )
          {
            fieldStream.close();
          }
          throw new Exception( AdminRestLogCode.VALUE_CANNOT_BE_EMPTY.message() );
        }

        // A file part is required even when the value is present. A missing name or a missing
        // stream gives the same error.
        if ( null == fileName || fieldStream == null )
        {
          throw new Exception( AdminRestLogCode.NO_FILE_FOR_UPLOAD_PART.message() );
        }

        serviceManager.uploadServiceItem( folder.getName(), service.getName(), service.getType(),
            value, fileName, fieldStream );

        if ( adminRequest.getResponseFormat( ) == ResponseFormat.HTML )
        {
          AdminMacros.redirectToParent( request, response );
          return;
        }

        AdminMacros.setJSONResponseSuccess( null, request );
        return;
    }
    catch( Exception e )
    {
      adminRequest.addMessage( e.getMessage() );
      if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), operationName ) )
      {
        return;
      }
    }
    
    return;
  }

  /**
   * Entries are decoded once in the static initializer and read by index: the character encoding,
   * URI tokens, operation names, form field names and page paths.
   */
  private static final String[] strings;

  static {
    // Each entry of the encoded array is decoded by position, so the decoded table has the same
    // length and order as the encoded one.
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      strings[index] = decode(encoded[index]);
    }
  }

  // Reverses the XOR encoding of the string table
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int position = 0; position < chars.length; position++) {
      int key;
      // The key cycles every five characters. For example, position 7 uses 7 % 5 = 2, which gives
      // key 63. XOR with the same key reverses itself, so one pass restores each character.
      switch (position % 5) {
        case 0:
          key = 72;
          break;
        case 1:
          key = 58;
          break;
        case 2:
          key = 63;
          break;
        case 3:
          key = 74;
          break;
        default:
          key = 48;
          break;
      }
      chars[position] = (char) (chars[position] ^ key);
    }
    // The decoded value is interned, so equal decoded strings share one instance.
    return new String(chars).intern();
  }
}
