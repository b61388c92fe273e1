/*
 * Exposes the configuration store connection and an update operation on it. Each request first
 * fetches the current connection from ConfigStoreFactory and stores it as a request attribute.
 * With no URI tokens, HTML requests are forwarded to a view path and other formats get the
 * connection as JSON. A matching token routes to updateConfigStore, which requires a logged-in
 * admin and a POST-only operation, builds a new connection from request parameters, works out a
 * startup flag from a verification parameter and the single-step flag, and runs the update either
 * synchronously or as an async job. Other tokens are reported as not found.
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
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet provides access to the config store connection resource and its
 * update operation
 */
public class ConfigStoreServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;	
	
	private SiteManager siteManager=null;

	private static final String[] strings;

	// Decodes the XOR-encoded string table
	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 81;
						break;
					case 1:
						key = 34;
						break;
					case 2:
						key = 14;
						break;
					case 3:
						key = 104;
						break;
					default:
						key = 27;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			strings[n] = new String(chars).intern();
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {			
			siteManager = SiteManager.getInstance();
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}
	
	protected void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            java.io.IOException {
		
		try{			
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			
			// Fetched on every request, before tokens are examined, so the update path also has
			// the current connection as an attribute.
			ConfigStoreConnection configStoreConn=ConfigStoreFactory.getConfigStoreConnection();
			request.setAttribute(RequestScopeAttributes.CONFIG_STORE_CONN, configStoreConn);
			
			List uriTokens = adminRequest.getURITokens();
			if(uriTokens.size()==0){
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(strings[9]);
					dispatcher.forward(request, response);
				}else{									
					JSONObject json = ConfigStoreConnection.toJSON(configStoreConn);					
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,json);
				}	
				return;
			}
			// Removing the token consumes it; tokens after it are not examined here.
			String uriToken=(String)uriTokens.remove(0);
			if(uriToken.equalsIgnoreCase(strings[7])){
				updateConfigStore(request, response);
				return;
			}
			throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(uriToken).message());			
		}catch(Exception ex){
			throw new ServletException(ex);
		}
	}
	
	/**
	 * Performs the update. The same operation name is passed to postOnlyOperation and to
	 * sendMessagesIfNotEmpty, and when postOnlyOperation returns false the method stops there.
	 */
	private void updateConfigStore(HttpServletRequest request,
            HttpServletResponse response) throws Exception{		
		boolean singleStep=SystemServlet.singleStepMode;
		String postOperation=strings[0];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		// Non-admins are answered as if the update resource did not exist.
		if(adminRequest.isLoggedInAdmin()==false)
			AdminMacros.throwResourceNotFoundException(strings[7]);
		if (AdminMacros.postOnlyOperation(request, response, getServletContext(), postOperation, null) == false)
			return;
		try{
			ConfigStoreConnection configStoreConn=AdminMacros.buildConfigStoreConnFromRequest(request);
			
			
			
			String verifyUpdate=RequestUtil.getParameterIgnoreCase(strings[5], request);
			// The default holds unless the verification parameter is present. A value equal, after
			// lowercasing, to the string at index 6 or index 2 keeps index 6, any other value
			// gives index 8, and single-step mode always forces index 6.
			String onStartupMode=strings[6] ;
			
			if(verifyUpdate!=null){
				verifyUpdate=verifyUpdate.toLowerCase();
				if((verifyUpdate.equals(strings[6]) || verifyUpdate.equals(strings[2])))
					onStartupMode=strings[6];
				else
					onStartupMode=strings[8];
				
				if(singleStep)
				{
					onStartupMode=strings[6];
				}
			}
			
			
			// Any messages already collected on the request end the operation here, before the
			// store is touched.
			if(adminRequest.hasMessages() ){
				
					
				AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), postOperation);
				return;
			}
			
			String asyncJobID=null;
			boolean runUpdateASync=false;
			
			if(RequestUtil.getParameterIgnoreCase(strings[3], request)!=null){
				// A missing parameter leaves the flag false. Boolean's string constructor gives
				// true only for the text true in any letter case, so any other value also runs the
				// update synchronously.
				runUpdateASync=new Boolean(
						RequestUtil.getParameterIgnoreCase(strings[3], request)).booleanValue();
			}			
			
			if(runUpdateASync)					
				asyncJobID=siteManager.updateConfigStoreConnAsync(configStoreConn,Boolean.parseBoolean(onStartupMode));
			else
				siteManager.updateConfigStoreConn(configStoreConn,Boolean.parseBoolean(onStartupMode));
			
			
			if(adminRequest.getResponseFormat()==ResponseFormat.HTML){
				if(runUpdateASync){
					// The redirect URL is the grandparent resource URL, then the table string at
					// index 1, then the new job ID; for job ID j1 it ends with that string
					// followed by j1.
					AdminMacros.redirectToURL(AdminMacros.getGrandParentResourceURL(request)+""+strings[1]+""+asyncJobID,request, response);
					return;
				} 
				AdminMacros.redirectToParent(request, response);				
			}else{	
				// The JSON success carries the job ID under a table key only for async runs; a
				// synchronous run passes null attributes.
				HashMap attributes=null;
				if(runUpdateASync){
					attributes=new HashMap();
					attributes.put(strings[4],asyncJobID );
				}
				AdminMacros.setJSONResponseSuccess(attributes,request);
			}			
		}catch(AdminException ex){	
			// An AdminException from building or updating the connection is added as a request
			// message and sent back through the same message path as validation errors.
			adminRequest.addMessage(ex.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), postOperation))
				return;
			
		}		
	}	
}
