/*
 * Serves admin requests for one web adaptor resource, which it takes from a request attribute. The
 * service method reads the URI tokens left after the resource path. With no tokens it returns the
 * adaptor itself: HTML requests are forwarded to a page, and other formats get the adaptor's JSON
 * stored as a request attribute. Otherwise the first token selects a delete or update operation,
 * each of which requires a logged-in caller and passes through a POST-only gate before changing
 * anything. Changes go through the SystemManager obtained once in init, and all literal text comes
 * from lookupStrings, built in the static initializer.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Validator;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebAdaptorServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared manager that holds web adaptor registrations; it stays null until init succeeds, so
	 * both operations depend on init having run.
	 */
	private SystemManager systemManager = null;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Any failure getting the site or its manager is wrapped in a ServletException, so init
		// fails instead of leaving systemManager null.
		try {
			SiteManager siteMgr = SiteManager.getInstance();
			systemManager = siteMgr.getSystemManager();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	@Override
	protected void service (HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException 
	{
		// Every exception, including the not-found error for an unknown operation, leaves this
		// method wrapped in a ServletException; the operations handle their own AdminException
		// messages before that point.
		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			WebAdaptor webAdaptor = (WebAdaptor) 
				request.getAttribute(RequestScopeAttributes.WEB_ADAPTOR);
			
			// if there is nothing else to parse, then forward to the HTML page or
			// return it as JSON.
			List tokens = adminRequest.getURITokens();
			
			// A request for the adaptor resource itself changes nothing; the JSON branch only sets
			// an attribute and writes no output here.
			if (tokens.size() == 0) {
				if ( adminRequest.getResponseFormat() == ResponseFormat.HTML ) {
					String target = lookupStrings[2];
					getServletContext().getRequestDispatcher(target).forward(request, response);
				} else {
					JSONObject json = webAdaptor.toJSON();
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				}
				return;
			}
			
			// Operation names are compared ignoring case, so any casing of the two names reaches
			// the same handler, and any other token ends in resource-not-found.
			String operation = (String) tokens.remove(0);
			if ( operation.equalsIgnoreCase(lookupStrings[0]) ) {
				deleteWebAdaptor(request, response);
			} else if ( operation.equalsIgnoreCase(lookupStrings[1]) ) {
				updateWebAdaptor(request, response);
			} else {
				AdminMacros.throwResourceNotFoundException(operation);
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	private void deleteWebAdaptor(HttpServletRequest request, 
		HttpServletResponse response) 
		throws Exception
	{
		// This page name is passed both to the POST-only gate and to the message page call below.
		String doDeleteJSP = lookupStrings[22];
		
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		
		// Either a web adaptor login or an admin login may delete; any other caller gets the same
		// not-found error as an unknown operation.
		if ( adminRequest.isLoggedInWebAdaptor() == false 
			&& adminRequest.isLoggedInAdmin() == false ) 
		{
			AdminMacros.throwResourceNotFoundException(lookupStrings[0]);
		}
		
		WebAdaptor webAdaptor = (WebAdaptor) 
			request.getAttribute(RequestScopeAttributes.WEB_ADAPTOR);
		
		// A false result ends the method before anything is unregistered.
		boolean postOnly = AdminMacros.postOnlyOperation(request, response, getServletContext(), 
			doDeleteJSP, null);
		if ( postOnly == false ) {
			return;
		}
		
		// An AdminException from unregistering becomes a request message; if the message page is
		// sent the method stops, and otherwise it falls through to the success response.
		try {
			systemManager.unregisterWebAdaptor(webAdaptor.getId());
		} catch (AdminException ae) {
			adminRequest.addMessage(ae.getMessage()); 
			boolean sentMessagesPage = AdminMacros.sendMessagesIfNotEmpty(request, response, 
				getServletContext(), doDeleteJSP);
			if ( sentMessagesPage ) return;
		}
		
		// HTML callers are redirected to the grandparent resource, and other formats get a JSON
		// success attribute.
		if ( adminRequest.getResponseFormat() == ResponseFormat.HTML ) {
			AdminMacros.redirectToGrandParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}
	
	private void updateWebAdaptor(HttpServletRequest request, 
		HttpServletResponse response) throws Exception 
	{
		String updateWebAdaptorJSP = lookupStrings[10];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		
		// Update is stricter than delete: only an admin login passes this check.
		if ( adminRequest.isLoggedInAdmin() == false ) {
			AdminMacros.throwResourceNotFoundException(lookupStrings[1]);
		}
		
		WebAdaptor webAdaptor = (WebAdaptor) 
			request.getAttribute(RequestScopeAttributes.WEB_ADAPTOR);
		
		boolean postOnly = AdminMacros.postOnlyOperation(request, response, getServletContext(), 
			updateWebAdaptorJSP, null);
		if ( postOnly == false ) {
			return;
		}
		
		try {
			String id = "";
			// Without an adaptor attribute, the id must come from a required parameter; with one,
			// the attribute's id is used and any id parameter is ignored.
			if ( webAdaptor == null ) {
				id = RequestUtil.getRequiredParameterIgnoreCase(lookupStrings[18], request);
			} else {
				id = webAdaptor.getId();
			}
			
			String description = RequestUtil.getParameterIgnoreCase(lookupStrings[6], request);
			
			String httpPort = RequestUtil.getParameterIgnoreCase(lookupStrings[5], request);
			// Each optional parameter is checked only when present, and an absent one leaves that
			// property unchanged later; the ports need only be integers, while the two intervals
			// must pass the positive-integer check.
			if ( httpPort != null && Validator.validateInteger(httpPort) == false ) {
				throw new AdminException(lookupStrings[19]);
			}
			
			String httpsPort = RequestUtil.getParameterIgnoreCase(lookupStrings[15], request);
			if ( httpsPort != null && Validator.validateInteger(httpsPort) == false ) {
				throw new AdminException(lookupStrings[13]);
			}

			String refreshServerListInterval = RequestUtil.getParameterIgnoreCase(lookupStrings[17], request);
			if ( refreshServerListInterval != null 
				&& Validator.validatePositiveInteger(refreshServerListInterval) == false ) 
			{
				throw new AdminException(lookupStrings[12]);
			}

			String reconnectServerOnFailureInterval = RequestUtil.getParameterIgnoreCase(
				lookupStrings[3], request);
			if ( reconnectServerOnFailureInterval != null 
				&& Validator.validatePositiveInteger(reconnectServerOnFailureInterval) == false ) 
			{
				throw new AdminException(lookupStrings[7]);
			}
			
			// Failed validation throws instead of adding messages, so this call acts only on
			// messages the request already held; if it sends the message page, the update stops
			// here.
			boolean errorsOccurred = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), 
				updateWebAdaptorJSP);
			if ( errorsOccurred == true ) {
				return;
			}

			boolean found = false;
			// Ids are matched ignoring case, and the loop keeps the first match; the id as given
			// in the request, not the stored one, is then passed to unregister.
			WebAdaptor[] wAdaptors = systemManager.getAllWebAdaptors();
			WebAdaptor updatedWebAdaptor = null;
			for (WebAdaptor wAdaptor : wAdaptors) {
				if ( wAdaptor.getId().equalsIgnoreCase(id) ) {
					updatedWebAdaptor = wAdaptor;
					found = true;
					break;
				}
			}
			if ( found == false) {
				throw new AdminException(lookupStrings[11] + id + lookupStrings[14]);
			}
			
			// The adaptor is unregistered before it is edited and registered again afterwards, so
			// the stored entry is replaced by the edited object.
			systemManager.unregisterWebAdaptor(id);
			
			if ( description != null ) {
				updatedWebAdaptor.setDescription(description);
			}
			if ( httpPort != null ) {
				updatedWebAdaptor.setHttpPort(Integer.parseInt(httpPort));
			}
			if ( httpsPort != null ) {
				updatedWebAdaptor.setHttpsPort(Integer.parseInt(httpsPort));
			}
			if ( refreshServerListInterval != null ) {
				updatedWebAdaptor.setRefreshServerListInterval(
					Integer.parseInt(refreshServerListInterval));
			}
			if ( reconnectServerOnFailureInterval != null  ) {
				updatedWebAdaptor.setReconnectServerOnFailureInterval(
					Integer.parseInt(reconnectServerOnFailureInterval));
			}
			
			// Unlike the other fields, admin enablement is always rewritten: a missing parameter,
			// or any value other than the three accepted ones, turns it off. The first two values
			// must match exactly; the third matches ignoring case.
			String adminEnabled = RequestUtil.getParameterIgnoreCase(lookupStrings[16], 
				request);
			if ( adminEnabled != null && 
				( adminEnabled.equals(lookupStrings[21]) 
				|| adminEnabled.equals(lookupStrings[4])
				|| adminEnabled.equalsIgnoreCase(lookupStrings[8]) ) ) 
			{
				updatedWebAdaptor.setAdminEnabled(true);
			} else {
				updatedWebAdaptor.setAdminEnabled(false);
			}
			
			systemManager.registerWebAdaptor(updatedWebAdaptor);
			
			// HTML callers are redirected to the parent resource, while JSON callers get a
			// one-entry object as the response attribute.
			if ( adminRequest.getResponseFormat() == ResponseFormat.HTML ) {
				AdminMacros.redirectToParent(request, response);
			} else {
				JSONObject json = new JSONObject();
				json.put(lookupStrings[9], lookupStrings[20]);
				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
			}
		} catch (AdminException ae) {
			// If no message page is sent, the method returns without writing a response or setting
			// a JSON attribute.
			adminRequest.addMessage(ae.getMessage());
			boolean sentMessagesPage = AdminMacros.sendMessagesIfNotEmpty(request, response, 
				getServletContext(), updateWebAdaptorJSP);
			if ( sentMessagesPage ) return;
		}
	}
	
	/**
	 * Filled once by the static initializer. Indexes are fixed: 0 and 1 are compared with the
	 * operation token in service, and 22 and 10 are the pages those two operations pass to their
	 * gates.
	 */
	private static final String[] lookupStrings;
	
	// Strings are stored XOR-encoded with a repeating 5-char key and decoded at class load.
	private static String decode(String encoded) {
		// The key cycles with position modulo 5: positions 0, 5 and 10 use 15, and position 7 uses
		// 45. Because XOR with the same key undoes itself, decoding a result again restores the
		// input. Interning makes equal results share one instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 15;
					break;
				case 1:
					key = 51;
					break;
				case 2:
					key = 45;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 36;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	static {
		// Slots are filled from 22 down to 0, and the array is assigned to lookupStrings only
		// after all 23 are set.
		String strs[] = new String[23];
		
		strs[22] = decode("");
strs[21] = decode("");
strs[20] = decode("");
strs[19] = decode("");
strs[18] = decode("");
strs[17] = decode("");
strs[16] = decode("");
strs[15] = decode("");
strs[14] = decode("");
strs[13] = decode("");
strs[12] = decode("");
strs[11] = decode("");
strs[10] = decode("");
strs[9] = decode("");
strs[8] = decode("");
strs[7] = decode("");
strs[6] = decode("");
strs[5] = decode("");
strs[4] = decode("");
strs[3] = decode("");
strs[2] = decode("");
strs[1] = decode("");
strs[0] = decode("");
lookupStrings = strs;
	}
	
}
