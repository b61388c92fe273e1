/*
 * Handles each request to the admin web application. service reuses or creates an AdminRequest
 * stored as a request attribute and checks the caller's security and client address. It then
 * chooses by request type: static resources are streamed from the servlet context with cache
 * headers, and other types are forwarded to a named page. An invalid token on an HTML request
 * expires the token and privilege cookies and forwards to a page instead of failing. Other
 * exceptions become a ServletException, and the admin operation context is unregistered on every
 * exit from the try block.
 */
package com.esri.arcgis.discovery.admin.rest;

import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DispatcherServlet extends HttpServlet  implements Servlet{
	static final long serialVersionUID=1L;
	private ServletContext servletContext=null;
	/**
	 * Strings used below by index as header names and values, named-dispatcher page names, an
	 * error message and a JSON key.
	 */
	private static final String[] stringTable;
	
	static{
		// XOR-encoded constants, decoded with a repeating five-value key
		String[] encoded={"","","","","","","","","","",""};
		String[] decoded=new String[encoded.length];
		for(int n=0;n<encoded.length;n++){
			char[] chars=encoded[n].toCharArray();
			for(int i=0;i<chars.length;i++){
				int key;
				switch(i%5){
				case 0:
					key=42;
					break;
				case 1:
					key=110;
					break;
				case 2:
					key=69;
					break;
				case 3:
					key=68;
					break;
				default:
					key=62;
					break;
				}
				chars[i]=(char)(chars[i]^key);
			}
			// Each entry is decoded on its own, with the key position starting again at zero for
			// every string.
			decoded[n]=(new String(chars)).intern();
		}
		stringTable=decoded;
	
	}
	
	
	@Override
	 public void init()throws ServletException {
		servletContext=this.getServletContext();
		
	}
	
	
	private void serveResource(HttpServletRequest request,HttpServletResponse response,AdminRequest adRequest)throws Exception{
		Object[]argsToCheck={adRequest};
		// Stops with an error if the AdminRequest is null, before any header is written.
		Args.checkForNull(argsToCheck);
		String rPath=adRequest.getRelativeRequestPath();
		// When directory caching is disabled, header [2] gets value [0]; a nonzero
		// ResponseFormat.flag then overwrites it with value [1], the same value that is used when
		// caching is enabled.
		if(SystemProperties.checkDisableAdminDirectoryCache()){
			response.setHeader(stringTable[2], stringTable[0]);
			if(ResponseFormat.flag!=0){
			response.setHeader(stringTable[2],stringTable[1]);
			}
		}else{
			 response.setHeader(stringTable[2],stringTable[1]);
		}
		// The content type is set before the body is written, because headers cannot change once
		// output is committed.
		String contentType=RequestUtil.getContentType(rPath, request);
		response.setContentType(contentType);
		// Reads the whole resource into memory, then copies it to the response.
		InputStream is=getServletContext().getResourceAsStream(rPath);
		byte[]content=StreamUtil.readBytesFromStream(is);
		StreamUtil.writeBytesToStream(content, response.getOutputStream());
		
	}
	
	
	protected void service(HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException{

		// Snapshot of the shared static flag. It decides whether a rejected PJSON request also
		// gets sendError, and it is written back, incremented, when debugToggle is set.
		int flag=ResponseFormat.flag;
		try{
			// Reuses an AdminRequest already stored on this request; a new one is stored so later
			// lookups on the same request find it.
			AdminRequest adminRequest=(AdminRequest)request.getAttribute(RequestScopeAttributes.ADMIN_REQUEST_OBJ);
			if(adminRequest==null){
				adminRequest=new AdminRequest(request,response);
				request.setAttribute(RequestScopeAttributes.ADMIN_REQUEST_OBJ, adminRequest);
			}
			
			try{
			   adminRequest.validateSecurity(false);
			   boolean clientFromValidAddress=adminRequest.validateClientIP(request);
			   // A rejected address gets 403. For PJSON, a JSON error carrying 403 is stored as
			   // JSON_RESPONSE, and when flag is zero the method returns without calling
			   // sendError.
			   if(clientFromValidAddress==false){
				   String errMsg=stringTable[4];
				   if(adminRequest.getResponseFormat()==ResponseFormat.PJSON){
				      JSONObject json=AdminMacros.createJSONErrorObject(errMsg, null);
				      json.put(stringTable[7], HttpServletResponse.SC_FORBIDDEN);
				      request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);   
				      if(flag==0){
				         return;
				      }
				   }
				   response.sendError(HttpServletResponse.SC_FORBIDDEN,  errMsg); 
				   return;
			   }
			}catch(Exception ex){
				// Only exceptions that ExceptionUtil reports as containing InvalidTokenException
				// get special handling; all others are rethrown.
				if(ExceptionUtil.contains(ex, InvalidTokenException.class)){
					LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
					switch(adminRequest.getResponseFormat()){
					case HTML:{
						Cookie tokenCookie=adminRequest.getTokenCookie();
						if(tokenCookie!=null){
							// A max age of zero tells the browser to delete the cookie, which
							// clears the rejected token before the page is shown.
							tokenCookie.setMaxAge(0);
							response.addCookie(tokenCookie);
						}
						Cookie privilegeCookie=adminRequest.getPrivilegeCookie();
						if(privilegeCookie!=null){
							privilegeCookie.setMaxAge(0);
							response.addCookie(privilegeCookie);
						}
						String pageName=stringTable[3];
						getServletContext().getNamedDispatcher(pageName).forward(request, response);
						return;
					}case PJSON:{
						// Non-HTML formats rethrow, and the outer catch turns the exception into a
						// ServletException.
						throw ex;
					}
					
					default:{
						throw ex;
					}
					}
				   
				}else{
					throw ex;
				}
			}
			
			//set response headers for HTML pages
			if(adminRequest.getResponseFormat()==ResponseFormat.HTML){
			    // These headers are set only for HTML responses, before any forward writes output.
			    response.setHeader(stringTable[10], stringTable[8]);
				response.setHeader(stringTable[5], stringTable[9]);
				if(SystemProperties.checkDisableAdminDirectoryCache()){
					response.setHeader(stringTable[2], stringTable[0]);
				}
			}
			AdminResourceType requestType=adminRequest.getRequestType();	
			String pageName=null;
			switch(requestType){
			  // WWW requests stream a static file and skip page forwarding.
			  case WWW:{
				  serveResource(request, response, adminRequest);
				  return;
			  }case LOGIN:{
				  // LOGIN forwards straight to page [3] once the site is configured; before that
				  // it goes to page [6], like every other type.
				  if(!SiteManager.getInstance().isSiteConfigured()){
					  pageName=stringTable[6];
				  }else{
					  pageName=stringTable[3];
					  getServletContext().getNamedDispatcher(pageName).forward(request, response);  
					  return;
				  }
				  break;
			   }default:{
				   pageName=stringTable[6];
			   }
			  
			}
			getServletContext().getNamedDispatcher(pageName).forward(request, response);
			
	               
		}catch(Exception ex){
			 // Wrapping keeps to the declared checked exceptions and keeps the original exception
			 // as the cause.
			 throw new ServletException(ex);
		}finally{
			// Runs on every exit path, including early returns, forwards and exceptions.
			AdminOperationContextManager.unregisterContext();
		}
		// Reached only after the final forward completes, because the early returns skip it. With
		// debugToggle set, each such request raises the shared ResponseFormat.flag by one from the
		// value read at entry; a nonzero flag changes the header and error handling above.
		if(AdminRequest.debugToggle){
			flag++;
			ResponseFormat.flag=flag;
		}
       
		
	}
}
