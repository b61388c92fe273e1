/*
 * Serves the admin REST resource for the site's server machines. A request with no further path
 * tokens gets a description of every registered machine, either by forwarding to an HTML view or
 * by building a JSON object. A request with tokens is routed by its first token: a token naming a
 * registered machine (ignoring case) goes to a named dispatcher with that machine stored as a
 * request attribute, and two other tokens run the register and rename operations. init must run
 * first, because it fills the manager fields every request uses.
 */
package com.esri.arcgis.discovery.admin.rest.machines;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the server machines collection resource and its operations.
 */
public class ServerMachinesCollectionServlet extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until init sets it from the site manager; after that it is shared, read-only, by every
	 * request this servlet handles.
	 */
	private ServerMachineManager serverMachineManager = null;
	private SiteManager siteManager = null;
	/**
	 * Index-addressed table of literals used as dispatcher targets, JSON keys, parameter names and
	 * operation tokens, filled once by the static block below before any instance exists.
	 */
	private static final String[] lookupStrings;

	static {
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "", "", "", "", ""
		};
		// One slot per encoded entry, so every index used elsewhere (0 through 13) must stay below
		// encoded.length.
		lookupStrings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			lookupStrings[index] = decode(encoded[index]);
		}
	}

	// XOR-decodes an encoded string with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// The key cycles with the position modulo 5, so positions 0, 5 and 10 share the first key;
		// XOR with the same key twice returns the input.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 33;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 86;
					break;
				default:
					key = 111;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal results share one instance, though this class still compares them
		// with equalsIgnoreCase.
		return new String(chars).intern();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init must come first so that getServletContext works in the request handlers.
		super.init(config);
		try {
			siteManager = SiteManager.getInstance();
			serverMachineManager = siteManager.getServerMachineManager();
		} catch (Exception e) {
			// A failure getting either manager fails init, so the container does not put the
			// servlet into service with null managers.
			throw new ServletException(e);
		}
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			List<String> urlTokens = adminRequest.getURITokens();
			// The list is stored before branching, so the HTML view, the per-machine dispatcher
			// and both operations run with it available.
			ServerMachine[] machines = serverMachineManager.getAllServerMachines();
			request.setAttribute(RequestScopeAttributes.ARRAY_OF_MACHINES, machines);
			
			// no further path tokens: describe the collection itself
			if (urlTokens.size() == 0) {
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					getServletContext().getRequestDispatcher(lookupStrings[9]
				).forward(request, response);
				} else {
					// For non-HTML formats the JSON is only stored as a request attribute at the
					// end of this branch; nothing is written to the response here.
					JSONObject json = new JSONObject();
					JSONArray machinesJSON = new JSONArray();
					for (ServerMachine m : machines) {
						machinesJSON.put(ServerMachine.toJSON(m));
					}
					json.put(lookupStrings[7],machinesJSON);
					
					// collect primary and standby data store machines
					JSONArray dataStoresMachinesJSON = new JSONArray();
					try {
						// Each data item adds its primary machine and, only when non-null, its
						// standby, so the array gets one or two entries per item; an exception
						// ends the loop but keeps the entries already added.
						Iterator iterator = LogManager.getEGDBItemByDataStoreProvider().iterator();
						while (iterator.hasNext()) {
							DataItem dataItem = (DataItem) iterator.next();
							dataStoresMachinesJSON.put(DataspaceManager.getPrimaryMachine(dataItem));
							if(DataspaceManager.getStandbyMachine(dataItem) != null){
								dataStoresMachinesJSON.put(DataspaceManager.getStandbyMachine(dataItem));
							}
						}
					} catch (Exception ex) {
						// error on populating datastore servers data, eat the error
					}
					// add the data store machines to the response
					json.put(lookupStrings[11], dataStoresMachinesJSON);
					
					SecurityConfig securityConfig = siteManager.getSecurityManager().getSecurityConfig();
					json.put(lookupStrings[8], securityConfig.getProtocol());
					
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				}
			} else {
				// The first token is taken off the list, and the rest of the branch matches only
				// this name.
				String machineName = urlTokens.remove(0);
				// if machine from path found in list, forward servlet for parsing that machine
				for (ServerMachine m : machines) {
					if (machineName.equalsIgnoreCase(m.getMachineName())) {
						request.setAttribute(RequestScopeAttributes.MACHINE, m);
						getServletContext().getNamedDispatcher(lookupStrings[6]).forward(request,
								response);
						return;
					}
				}
				if (lookupStrings[5].equalsIgnoreCase(machineName)){
					registerMachine(request, response);
				}
				else if (lookupStrings[10].equalsIgnoreCase(machineName)){
					renameMachine(request, response);
				}
				else {
					// Any first token that is neither a registered machine nor an operation token
					// goes to the not-found helper.
					AdminMacros.throwResourceNotFoundException(machineName);
				}
			}
		} catch (Exception e) {
			// Every failure, including dispatch errors, leaves as a ServletException.
			throw new ServletException(e);
		}
	}
	
	/**
	 * This function deals with registering server machines.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void registerMachine(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String operationName = lookupStrings[2];

		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		// A caller who is not a logged-in admin goes to the same not-found helper that service
		// uses for unknown tokens.
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(lookupStrings[5]);
		}
		// Holds the machine name, which becomes the JSON success result on both success paths.
		Map<String, Object> result = new HashMap<String, Object>();
		
		// When postOnlyOperation returns false, this method ends without writing any response
		// itself.
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, null))
			return;
		
		try {
			ServerMachine serverMachine = AdminMacros.buildServerMachineFromRequest(request);
			
			// Messages queued while the machine is built from the request are sent before the null
			// check, so they win over the missing-info error.
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
				return;
			if (serverMachine == null)
				throw new Exception(AdminRestLogCode.MISSING_SERVER_MACHINE_INFO.message());
			// Rejects a reserved machine name
			if (serverMachine.getMachineName().equalsIgnoreCase(lookupStrings[1]))
				throw new Exception(AdminRestLogCode.INVALID_SERVER_MACHINE_LOCALHOST.message());
			// Registration happens before the skip option is read, so the machine is registered
			// even when SSL setup is skipped.
			serverMachineManager.registerServerMachineAndCheckDataStores(serverMachine);
			boolean skipSslSetup = false;
			String optionValue = RequestUtil.getParameterIgnoreCase(lookupStrings[0], request);
			result.put(lookupStrings[3], serverMachine.getMachineName());
			// The null check comes first, so an absent option simply leaves SSL setup enabled.
			if ((optionValue != null) && optionValue.equalsIgnoreCase(lookupStrings[4]))
				skipSslSetup = true;
			// Skipping returns straight away with the same response the normal path gives, but
			// with no certificate or SSL step.
			if (skipSslSetup) {
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					AdminMacros.redirectToParent(request, response);
					return;
				}
				AdminMacros.setJSONResponseSuccess(result, request);
				return;
			}
			// Compare the site's SSL status with the machine's
			boolean siteSSLEnabled = siteManager.getConfigStore().getSecurityConfig().isSslEnabled();
			ServerMachineConfig smc = serverMachineManager.getServerMachineConfig(serverMachine
					.getMachineName());
			boolean machineSSLEnabled = serverMachineManager.getServerMachineConfig(
					serverMachine.getMachineName()).isSSLEnabled();
			// Create a certificate if no web server certificate alias has been set yet
			String machineWebCertAlias = smc.getWebServerCertificateAlias();
			// A null alias and an empty alias both count as unset and lead to a new certificate.
			if (machineWebCertAlias == null || machineWebCertAlias.length() == 0)
				SSLManager.generateCertificate(null, null, -1, null, null, 12000, serverMachine,
						true, null);
			// Set the SSL status to the siteSSLEnabled status and poll the web server
			if (siteSSLEnabled != machineSSLEnabled) {
				SSLManager.enableSSL(siteSSLEnabled, serverMachine);
				serverMachineManager.pollWebServer(30, serverMachine);
			}
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
			    return;
		} 

		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(result, request);
		}
	}
		
		
	/**
	 * This function deals with renaming server machines.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void renameMachine(HttpServletRequest request, HttpServletResponse response) 
		throws Exception {
		String operationName = lookupStrings[12];
		String machineName = null;
		String newMachineName = null;
		
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(lookupStrings[10]);
		}
		
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, null))
			return;
		
		try{
			// lookupStrings[3] is also the key register uses for the machine name in its result;
			// both parameters are required.
			machineName = RequestUtil.getRequiredParameterIgnoreCase(lookupStrings[3], request);
			newMachineName = RequestUtil.getRequiredParameterIgnoreCase(lookupStrings[13], request);
			
			// Messages queued by the required-parameter lookups stop the method before any rename
			// is tried.
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
				return;
			serverMachineManager.renameServerMachine(machineName, newMachineName);
		} catch (AdminException e) {
			// As in registerMachine, a message that sendMessagesIfNotEmpty does not send leads on
			// to the success response.
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
			    return;
		} 
				
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(request, response);
		} else {
			// Unlike registration, the JSON success carries no result map.
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}
			
}
