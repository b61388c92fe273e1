/*
 * Routes admin REST requests for a handlers-configuration resource and holds handlers that clear a
 * REST cache, turn the services directory on or off, and report handler configuration. service
 * reads the URI tokens from the AdminRequest, answers the bare resource itself, and forwards one
 * recognised child token to a named servlet. Each handler first requires a logged-in admin, then
 * calls RestConfigManager and collects failures as messages on the AdminRequest. Paths, parameter
 * names and messages come from stringTable, which the static initializer fills when the class
 * loads.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HandlersConfigServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * Dispatches on the first remaining URI token: none answers the resource itself, the one known
	 * name forwards to a named servlet, and anything else is reported as not found.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			AdminRequest adminReq = RequestUtil.getAdminRequest(request);
			List<String> uriTokens = adminReq.getURITokens();
			// size is read before the removal below, so the tests see the original count; resource
			// is null only when size is 0, which the first branch handles, so equalsIgnoreCase
			// never runs on null.
			int size = uriTokens.size();
			String resource = null;
			if (size > 0) {
				resource = uriTokens.remove(0);
			}
			if (size == 0) {
				if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
					getServletContext().getRequestDispatcher(stringTable[2]).forward(request, response);
				} else {
					JSONObject json = new JSONObject();
					// The bare resource in a non-HTML format answers with an empty JSON object,
					// left as a request attribute for later output instead of being written here.
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				}
			} else if (resource.equalsIgnoreCase(stringTable[0])) {
				// The match ignores case, so "ABC" and "abc" reach the same servlet.
				getServletContext().getNamedDispatcher(stringTable[1]).forward(request, response);
			} else {
				throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(resource).message());
			}
		} catch (Exception ex) {
			// Every failure, including the not-found case and dispatcher errors, leaves as a
			// ServletException wrapping the cause.
			throw new ServletException(ex);
		}
	}

	/**
	 * Clears the REST cache for an admin POST; user is optional, while host and password must come
	 * together.
	 */
	private void handleClearRestCache(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String BACK_URL = stringTable[14];
		AdminRequest adminReq = RequestUtil.getAdminRequest(request);
		if (!adminReq.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(stringTable[5]);
		}
		// A false result means the helper has already produced the response, so this method adds
		// nothing.
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), BACK_URL, null)) {
			return;
		}
		try {
			String user = RequestUtil.getParameterIgnoreCase(stringTable[13], request);
			String host = RequestUtil.getParameterIgnoreCase(stringTable[12], request);
			String password = RequestUtil.getParameterIgnoreCase(stringTable[15], request);
			// Both checks run before the early return, so a request with host but no password gets
			// one message and clearRestCache is not called.
			if (host != null && password == null) {
				adminReq.addMessage(stringTable[10]);
			}
			if (host == null && password != null) {
				adminReq.addMessage(stringTable[11]);
			}
			if (adminReq.hasMessages()) {
				AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), BACK_URL);
				return;
			}
			RestConfigManager.clearRestCache(user, host, password);
		} catch (AdminException ae) {
			adminReq.addMessage(ae.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), BACK_URL)) {
				return;
			}
		}
		// On success HTML clients are redirected two levels up, and other formats get a JSON
		// success marker.
		if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToGrandParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	/**
	 * Turns the services directory on through RestConfigManager, with the same admin check,
	 * POST-only rule and response pattern as handleDisableServicesDirectory.
	 */
	private void handleEnableServicesDirectory(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String BACK_URL = stringTable[7];
		AdminRequest adminReq = RequestUtil.getAdminRequest(request);
		if (!adminReq.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(stringTable[8]);
		}
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), BACK_URL, null)) {
			return;
		}
		try {
			RestConfigManager.enableServicesDirectory(true);
		} catch (AdminException ae) {
			adminReq.addMessage(ae.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), BACK_URL)) {
				return;
			}
		}
		if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToGrandParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	/**
	 * Same flow as handleEnableServicesDirectory but passes false; only the not-found message
	 * index differs.
	 */
	private void handleDisableServicesDirectory(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String BACK_URL = stringTable[7];
		AdminRequest adminReq = RequestUtil.getAdminRequest(request);
		if (!adminReq.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(stringTable[9]);
		}
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), BACK_URL, null)) {
			return;
		}
		try {
			RestConfigManager.enableServicesDirectory(false);
		} catch (AdminException ae) {
			adminReq.addMessage(ae.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), BACK_URL)) {
				return;
			}
		}
		if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToGrandParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	/**
	 * Reads the handler configuration map and stores it as a request attribute; unlike the other
	 * handlers it has no POST-only check.
	 */
	@SuppressWarnings("unchecked")
	private void handleGetHandlerConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String BACK_URL = stringTable[7];
		AdminRequest adminReq = RequestUtil.getAdminRequest(request);
		if (!adminReq.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(stringTable[5]);
		}
		Map<String, String> handlerConfigParams = new HashMap<String, String>();
		try {
			// The empty map created above is replaced here, so handlerConfigParams holds whatever
			// getHandlerConfigParams returns, null included.
			handlerConfigParams = RestConfigManager.getHandlerConfigParams();
			request.setAttribute(RequestScopeAttributes.SERVICESDIRECTORY_CONFIG, handlerConfigParams);
			// Only a request with no tokens left gets the configuration itself; otherwise control
			// falls through to the redirect or JSON success below.
			if (adminReq.getURITokens().size() == 0) {
				if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
					getServletContext().getRequestDispatcher(stringTable[6]).forward(request, response);
				} else {
					JSONObject json = null;
					if (handlerConfigParams != null) {
						json = new JSONObject(handlerConfigParams);
					} else {
						// A null map yields a one-entry JSON object built from two table strings
						// instead of the configuration.
						json = new JSONObject().put(stringTable[4], stringTable[3]);
					}
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				}
				return;
			}
		} catch (AdminException ae) {
			adminReq.addMessage(ae.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), BACK_URL)) {
				return;
			}
		}
		if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToGrandParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	/**
	 * Filled once in the static block and indexed by fixed positions in every method, so its
	 * sixteen slots must all be set before use.
	 */
	private static final String[] stringTable;
	// Decodes the XOR-encoded string table; key -1 fills slot 0, key k fills slot k + 1
	static {
		String[] table = new String[16];
		String creator = "";
		// Starting at -1 sends the first pass through the default branch, which fills slot 0 and
		// sets key to 0.
		int key = -1;
		decode:
		while (true) {
			char[] data = creator.toCharArray();
			int length = data.length;
			int i = 0;
			do {
				char b = data[i];
				// Each character is combined with a mask picked by its position modulo 5; for
				// example index 7 gives 7 % 5 = 2 and mask 124.
				switch (i % 5) {
				case 0:
					b = (char) (b ^ 123);
					break;
				case 1:
					b = (char) (b ^ 122);
					break;
				case 2:
					b = (char) (b ^ 124);
					break;
				case 3:
					b = (char) (b ^ 124);
					break;
				default:
					b = (char) (b ^ 47);
				}
				data[i] = b;
				i++;
			} while (i < length);
			// Interning makes equal decoded strings share one instance.
			String decoded = new String(data).intern();
			switch (key) {
			case 0:
				table[key + 1] = decoded;
				key = 1;
				creator = "";
				break;
			case 1:
				table[key + 1] = decoded;
				key = 2;
				creator = "";
				break;
			case 2:
				table[key + 1] = decoded;
				key = 3;
				creator = "";
				break;
			case 3:
				table[key + 1] = decoded;
				key = 4;
				creator = "";
				break;
			case 4:
				table[key + 1] = decoded;
				key = 5;
				creator = "";
				break;
			case 5:
				table[key + 1] = decoded;
				key = 6;
				creator = "";
				break;
			case 6:
				table[key + 1] = decoded;
				key = 7;
				creator = "";
				break;
			case 7:
				table[key + 1] = decoded;
				key = 8;
				creator = "";
				break;
			case 8:
				table[key + 1] = decoded;
				key = 9;
				creator = "";
				break;
			case 9:
				table[key + 1] = decoded;
				key = 10;
				creator = "";
				break;
			case 10:
				table[key + 1] = decoded;
				key = 11;
				creator = "";
				break;
			case 11:
				table[key + 1] = decoded;
				key = 12;
				creator = "";
				break;
			case 12:
				table[key + 1] = decoded;
				key = 13;
				creator = "";
				break;
			case 13:
				table[key + 1] = decoded;
				key = 14;
				creator = "";
				break;
			case 14:
				table[key + 1] = decoded;
				// Key 14 fills slot 15, the last of the sixteen, and leaves the labelled loop,
				// ending after exactly sixteen passes.
				break decode;
			default:
				table[key + 1] = decoded;
				key = 0;
				creator = "";
				break;
			}
		}
		// The field is assigned only after every slot is written, so methods never see a partly
		// filled table.
		stringTable = table;
	}
}
