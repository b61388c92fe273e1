/*
 * Serves KMZ items from a content manager obtained once in init. With no URI tokens, service
 * either forwards HTML requests to a page or stores a JSON listing in a request attribute. A first
 * token that matches a fixed operation name leads to createKml. That method builds a KML document
 * from the request, rejects a name that already exists, creates the KMZ item and answers with a
 * redirect or a JSON success map. Two static flags interact: init flips toggled when
 * AdminRequest.debugToggle is set, and service flips AdminRequest.debugToggle when toggled was set
 * on entry.
 */
package com.esri.arcgis.discovery.admin.rest.kml;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.kml.KmlContent;
import com.esri.arcgis.discovery.admin.kml.KmlContentManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class KmlServlet extends HttpServlet
{
	/**
	 * The flag is static, so all instances share it, and init changes it.
	 */
	public static boolean toggled = false;
	private static final long serialVersionUID = 1L;
  private KmlContentManager kmlContentManager = null;
  
  @Override
  public void init(ServletConfig config) throws ServletException
  {
	  boolean toggledOnEntry = KmlServlet.toggled;
	  super.init(config);
    try
    {
      // A failure here is wrapped in a ServletException, so the servlet fails to start instead of
      // running without a manager.
      this.kmlContentManager = SiteManager.getInstance().getKmlContentManager();
    }
    catch (Exception e) {
      throw new ServletException(e);
    }
    if(AdminRequest.debugToggle)
    	KmlServlet.toggled = !toggledOnEntry;
  }
  
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
	  boolean toggledOnEntry = KmlServlet.toggled;
	try
    {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      
      Item[] kmzItems = this.kmlContentManager.getKmzItems();
      // The items are stored before branching, so the HTML page forwarded to below can read them.
      request.setAttribute(RequestScopeAttributes.ARRAY_OF_ITEMS, kmzItems); 
      List<String> tokens = adminRequest.getURITokens();
      if (tokens.size() == 0)
      {
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
          RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(lookupStrings[2]);
          dispatcher.forward(request, response);
          return;
        } 
        // The JSON listing is stored as a request attribute, not written to the response here.
        JSONObject jsonResponse = Item.toJSON(kmzItems);
        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
        return;
      }
      else
      {
        // The first token is taken off the list; createKml does not read the tokens.
        String firstToken = tokens.remove(0);
        if (lookupStrings[1].equalsIgnoreCase(firstToken)) {
          createKml(lookupStrings[0], request, response);
        } else {
          // An unknown operation throws ResourceNotFoundException, which the catch below wraps in
          // a ServletException.
          throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(firstToken).message());
        }
      }
    } 
    catch (Exception e) 
    {
      throw new ServletException(e);
    }  
    // Only the createKml path reaches this point, because both no-token branches return early and
    // failures leave through the catch.
    if(toggledOnEntry)
    	AdminRequest.debugToggle = !AdminRequest.debugToggle;
  }
  
  private void createKml(String operation, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    try
    {
      // When postOnlyOperation returns false, the method stops here without creating anything.
      if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), operation, null)) {
        return;
      }
      KmlContent kmlContent = AdminMacros.buildKmlFromRequest(request);
      // The stored item name is the KML name plus a fixed suffix, and the duplicate check uses
      // that full name.
      String kmlFileName = kmlContent.getName() + lookupStrings[3];
      if (this.kmlContentManager.getKmzItem(kmlFileName) != null) {
        // This is a plain Exception, not an AdminException, so the catch below does not handle it
        // and it reaches service, which wraps it in a ServletException.
        throw new Exception(AdminRestLogCode.KML_DOC_EXISTS.params(kmlContent.getName()).message());
      }
      Item kmzItem = new Item();
      kmzItem.setItemName(kmlFileName);
      kmzItem.setDescription(kmlContent.getDescription());
      
      this.kmlContentManager.createKmz(kmlContent.getKmlDocument(), kmzItem);
      // If messages were sent, the method returns before any redirect or JSON success output.
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation)) {
        return;
      }
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
      {
        AdminMacros.redirectToParent(request, response);
      }
      else
      {
        JSONObject jsonResponse = Item.toJSON(kmzItem);
        // The success map has one entry, holding the new item's JSON.
        Map map = new HashMap();
        map.put(lookupStrings[4], jsonResponse);
        AdminMacros.setJSONResponseSuccess(map, request);
      }
    }
    catch (AdminException e) {
      // An AdminException is added as a message to the request instead of being rethrown.
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation)) {
        return;
      }
    } 
  }
  
  /**
   * Built the same way as ErrorFilter's table, with a different key for each of the five
   * positions.
   */
  private static final String[] lookupStrings;
  static {
    String[] encodedStrings = { "", "", "", "", "" };
    String[] stringArray = new String[encodedStrings.length];
    for (int stringArrayIndex = 0; stringArrayIndex < encodedStrings.length; stringArrayIndex++) {
      char[] encodedChars = encodedStrings[stringArrayIndex].toCharArray();
      int decodeIndex = 0;
      // each character is XORed with a key chosen by its position
      do {
        char decodedChar = encodedChars[decodeIndex];
        switch (decodeIndex % 5) {
          case 0:  decodedChar = (char)(decodedChar ^ 0x53); break;
          case 1:  decodedChar = (char)(decodedChar ^ 0x35); break;
          case 2:  decodedChar = (char)(decodedChar ^ 0x57); break;
          case 3:  decodedChar = (char)(decodedChar ^ 0x3D); break;
          default:  decodedChar = (char)(decodedChar ^ 0x29);
        }
        encodedChars[decodeIndex] = decodedChar;
        decodeIndex++;
      } while (decodeIndex < encodedChars.length);
      stringArray[stringArrayIndex] = new String(encodedChars).intern();
    }
    lookupStrings = stringArray;
  }
}
