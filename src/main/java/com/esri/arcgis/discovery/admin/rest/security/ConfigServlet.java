/*
 * Handles administrative requests about the site's security configuration. A request with no
 * remaining URI tokens returns the current configuration, as JSON for non-HTML formats or through
 * a forwarded page for HTML. Otherwise the next token picks one of three operations: update the
 * security configuration, update an identity store, or test an identity store connection. Every
 * operation checks for a logged-in admin and a POST first. Each then gathers messages on the
 * request and answers with the form page, a redirect to the parent, or a JSON success. The shared
 * manager comes from init, and the path and name table is filled when the class loads.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is responsible for processing security configuration requests.
 */
public class ConfigServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Set once in init and shared by every request thread, so service depends on init having
	 * completed.
	 */
	private SiteSecurityManager securityManager = null;


	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// Any failure to reach the site manager becomes a ServletException, so init fails
			// rather than leaving the manager null.
			securityManager = SiteManager.getInstance().getSecurityManager();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			SecurityConfig config = securityManager.getSecurityConfig();
			// Stored before dispatch so that any page forwarded to below, including the HTML view
			// of the root resource, can read the current configuration.
			request.setAttribute(RequestScopeAttributes.SECURITY_CONFIG, config);

			if (adminRequest.getURITokens().size() == 0) {
				// For non-HTML formats the JSON is left as a request attribute and nothing is
				// written to the response here.
				if (adminRequest.getResponseFormat() != ResponseFormat.HTML) {
					JSONObject json = config.toJSON();
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
					return;
				}
				getServletContext().getRequestDispatcher(strings[0]).forward(request, response);
			} else {
				// remove(0) consumes the token from the request's list, and the comparisons below
				// ignore case.
				String nextToken = adminRequest.getURITokens().remove(0);
				if (nextToken.equalsIgnoreCase(strings[1])) {
					updateSecurityConfig(request, response);
				} else if (nextToken.equalsIgnoreCase(strings[2])) {
					updateIdentityStore(request, response);
				} else if (nextToken.equalsIgnoreCase(strings[3])) {
					testIdentityStore(request, response);
				} else {
					AdminMacros.throwResourceNotFoundException(nextToken);
				}
			}
		} catch (Exception e) {
			// Every failure, including the not-found case for an unknown token, reaches the
			// container as a ServletException.
			throw new ServletException(e);
		}
	}

	private void updateSecurityConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String backJSP = strings[4];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		// A caller who is not a logged-in admin gets a not-found error naming this operation, not
		// a permission error.
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(strings[1]);
		}

		// A false result ends the method before any configuration is read or changed.
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), backJSP, null)) {
			return;
		}

		try {
			// Fields from the request are applied over the current configuration, and any problems
			// they raise are checked as messages on the next line, so the update runs only when
			// none were recorded.
			SecurityConfig config = AdminMacros.buildSecurityConfigFromRequest(request, securityManager.getSecurityConfig());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), backJSP)) {
				return;
			}

			securityManager.updateSecurityConfig(config);
		} catch (AdminException e) {
			// The exception text is added as a message; if no messages are sent back, control
			// falls through to the success response below.
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), backJSP))
				return;
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}

	}

	private void updateIdentityStore(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String backJSP = strings[9];

		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(strings[2]);
		}

		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), backJSP, null)) {
			return;
		}

		try {
			IdentityStoreConfig newISConfig = AdminMacros.buildISConfigFromRequest(
					strings[6], request);
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), backJSP)) {
				return;
			}
	
			// Without the old-config parameter, the new configuration is passed as both arguments.
			IdentityStoreConfig oldISConfig = newISConfig;
			if (RequestUtil.getParameterIgnoreCase(strings[5], request) != null) {
				oldISConfig = AdminMacros.buildISConfigFromRequest(strings[5], request);
			}
	
			securityManager.updateIdentityStore(newISConfig, oldISConfig);
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), backJSP))
				return;
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}

	}

	private void testIdentityStore(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String backJSP = strings[8];

		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(strings[3]);
		}

		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), backJSP, null)) {
			return;
		}
		
		try {
			// Gather all the arguments
			IdentityStoreConfig newISConfig = AdminMacros.buildISConfigFromRequest(
					strings[6], request);
			// Unlike the update path, both configurations are always built from the request here,
			// and either may come back null.
			IdentityStoreConfig oldISConfig = AdminMacros.buildISConfigFromRequest(
					strings[5], request);
	
			// Only when both are null is a message added; a single null configuration is still
			// passed to the test.
			if ((newISConfig == null) && (oldISConfig == null)) {
				adminRequest.addMessage(strings[7]);
				if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), backJSP)) {
					return;
				}
			}
	
			// Do the check
			boolean isConn = securityManager.testIdentityStoreConfig(newISConfig, oldISConfig);
	
			// Go back with the result
			if (adminRequest.getResponseFormat() != ResponseFormat.HTML) {
				// A failed connection becomes an AdminException, which the catch below turns into
				// a message for the caller.
				if (!isConn) {
					throw new AdminException(AdminRestLogCode.IDENTITY_STORE_NOT_REACHED);
				}
				AdminMacros.setJSONResponseSuccess(null, request);
				return;
			}
			// HTML callers see the result on the form page through the TEST_CONNECTION attribute.
			request.setAttribute(RequestScopeAttributes.TEST_CONNECTION, isConn);
			getServletContext().getRequestDispatcher(backJSP).forward(request, response);
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), backJSP))
				return;
			
			// Reached only when no message was sent back after an AdminException.
			if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
				AdminMacros.redirectToParent(request, response);
			} else {
				AdminMacros.setJSONResponseSuccess(null, request);
			}
		}
	}

	// Reverses the XOR scrambling applied to each entry of the string table.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			// The key cycles with period five over the character index; for example index 7 gives
			// 7 % 5 = 2 and key 113. Applying XOR with the same key again returns the original
			// character.
			switch (index % 5) {
			case 0:
				key = 21;
				break;
			case 1:
				key = 98;
				break;
			case 2:
				key = 113;
				break;
			case 3:
				key = 5;
				break;
			default:
				key = 23;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		// intern returns the shared canonical instance of the resulting string.
		return new String(chars).intern();
	}

	static {
		// Entries are used by position: index 0 is the page for the root resource, 1 to 3 are the
		// operation tokens, 4, 8 and 9 are the form pages, 5 and 6 are parameter names, and 7 is a
		// message text.
		final String[] decoded = new String[10];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		decoded[6] = decode("");
		decoded[7] = decode("");
		decoded[8] = decode("");
		decoded[9] = decode("");
		strings = decoded;
	}

	/**
	 * Assigned once in the static initializer above, before any servlet instance can run.
	 */
	private static final String[] strings;

}
