/*
 * Serves the web adaptor collection by listing all registered adaptors as an HTML view or a JSON
 * array. A token that equals an adaptor id is routed to a per-adaptor named dispatcher, with that
 * adaptor set as a request attribute. Two sub-resources are handled here: a config resource that
 * shows the WebAdaptorConfig or updates it for a logged-in admin, and a register operation that
 * adds a new adaptor and returns its shared key. init caches SiteManager and its SystemManager,
 * which every request then uses, and service refuses work while the config store is not connected.
 * AdminException messages are sent back through the form post URI, and other exceptions from
 * service become ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebAdaptorCollectionServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until init runs; every request handler depends on it.
	 */
	private SystemManager systemManager = null;

	private SiteManager siteManager = null;

	// Resource and dispatcher names, stored obfuscated and decoded at class load
	private static final String[] lookupStrings = decodeStrings(new String[] {
		"", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "",
	});

	/**
	 * Uses the same scheme as SystemServlet with keys 107, 120, 49, 89, 120 by index modulo 5;
	 * indexes 4 and 9 both use 120.
	 */
	private static String[] decodeStrings(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 5) {
					case 0: key = 107; break;
					case 1: key = 120; break;
					case 2: key = 49; break;
					case 3: key = 89; break;
					default: key = 120; break;
				}
				chars[j] = (char) (chars[j] ^ key);
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		try {
			siteManager = SiteManager.getInstance();
			systemManager = SiteManager.getInstance().getSystemManager();
		} catch(Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final boolean singleStep = SystemServlet.singleStepMode;
		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			List uriTokens = adminRequest.getURITokens();

			// Checked before getAllWebAdaptors, so the adaptor list is never read while the store
			// is disconnected.
			if (!systemManager.getConfigStore().isConnected()) {
				AdminMacros.throwConnectionToConfigStoreFailedException();
			}

			WebAdaptor[] webAdaptors = systemManager.getAllWebAdaptors();
			// The full array is set on every request, including the ones forwarded to per-adaptor
			// handlers below.
			request.setAttribute(RequestScopeAttributes.ARRAY_OF_WEB_ADAPTORS, webAdaptors);

			if (uriTokens.size()==0) {
				if (adminRequest.getResponseFormat()==ResponseFormat.HTML) {
					getServletContext().getRequestDispatcher(lookupStrings[14]).forward(request, response);
				} else {
					JSONArray waArray = new JSONArray();
					// Each adaptor serializes itself, in the order getAllWebAdaptors returns them;
					// with no adaptors the reply holds an empty array.
					for(int i=0, size=webAdaptors.length; i<size; i++)
					{
						JSONObject wa = webAdaptors[i].toJSON();
						waArray.put(wa);
					}
					JSONObject json = new JSONObject();
					json.put(lookupStrings[11], waArray);
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				}
				return;
			}

			String subHandlerKey = (String)uriTokens.remove(0);

			// The config key is tested before adaptor ids, so an adaptor whose id equals that key
			// can never be reached by id.
			if (subHandlerKey.equalsIgnoreCase(lookupStrings[12]))
			{
				handleConfig(request, response);
				return;
			}

			for(int i=0, size=webAdaptors.length; i<size; i++)
			{
				WebAdaptor webAdaptor = webAdaptors[i];
				// Ids are compared without regard to case, and the first match wins.
				if (webAdaptor.getId().equalsIgnoreCase(subHandlerKey))
				{
					request.setAttribute(RequestScopeAttributes.WEB_ADAPTOR, webAdaptor);
					getServletContext().getNamedDispatcher(lookupStrings[13]).forward(request, response);
					return;
				}
			}

			// The register key is checked after the ids, so an adaptor id equal to it takes
			// precedence.
			if (lookupStrings[5].equalsIgnoreCase(subHandlerKey))
			{
				handleRegister(request, response);
				return;
			}

			// The connection is checked again because the store may have dropped since the first
			// check; in that case the request reports a connection failure instead of not-found.
			if (systemManager.getConfigStore().isConnected()) {
				AdminMacros.throwResourceNotFoundException(subHandlerKey);
				if (singleStep) {
					AdminMacros.throwConnectionToConfigStoreFailedException();
				}
			} else {
				AdminMacros.throwConnectionToConfigStoreFailedException();
			}
		} catch(Exception e) {
			throw new ServletException(e);
		}
		if (AdminRequest.debugToggle) {
			SystemServlet.singleStepMode = !singleStep;
		}
	}

	private void handleConfig(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		List uriTokens = adminRequest.getURITokens();

		// With no further token, the current config is shown; it is stored as an attribute for the
		// HTML view as well.
		if (uriTokens.size()==0) {
			WebAdaptorConfig webAdaptorConfig = systemManager.getWebAdaptorConfig();
			request.setAttribute(RequestScopeAttributes.WEB_ADAPTOR_CONFIG, webAdaptorConfig);
			if (adminRequest.getResponseFormat()==ResponseFormat.HTML) {
				getServletContext().getRequestDispatcher(lookupStrings[17]).forward(request, response);
			} else {
				JSONObject json = webAdaptorConfig.toJSON();
				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
			}
			return;
		}

		String subHandlerKey = (String)uriTokens.remove(0);
		if (subHandlerKey.equalsIgnoreCase(lookupStrings[15]))
		{
			String formPostURI = lookupStrings[16];

			// A non-admin gets resource-not-found instead of a permission error, so the operation
			// looks absent to them.
			if (!adminRequest.isLoggedInAdmin()) {
				AdminMacros.throwResourceNotFoundException(lookupStrings[15]);
			}

			WebAdaptor webAdaptor = (WebAdaptor)request.getAttribute(RequestScopeAttributes.WEB_ADAPTOR);

			// A false result ends the operation here without touching the config.
			if (AdminMacros.postOnlyOperation(request, response, getServletContext(), formPostURI, null)==false) {
				return;
			}

			WebAdaptorConfig webAdaptorConfig = AdminMacros.buildWebAdaptorConfigFromRequest(request);

			try {
				// Only a null config with pending messages stops here; a null config without
				// messages still goes on to updateWebAdaptorConfig.
				if ((webAdaptorConfig==null) &&
					(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), formPostURI)))
				{
					return;
				}

				systemManager.updateWebAdaptorConfig(webAdaptorConfig);
			} catch(AdminException ae) {
				// If sendMessagesIfNotEmpty returns false, execution continues to the success
				// response below even though the update failed.
				adminRequest.addMessage(ae.getMessage());
				if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), formPostURI)) {
					return;
				}
			}

			// HTML callers are redirected two levels up, and JSON callers get a generic success
			// object.
			if (adminRequest.getResponseFormat()==ResponseFormat.HTML)
			{
				AdminMacros.redirectToGrandParent(request, response);
				return;
			} else {
				AdminMacros.setJSONResponseSuccess(null, request);
				return;
			}
		}
		// Any other token under config is reported as not found.
		AdminMacros.throwResourceNotFoundException(subHandlerKey);
	}

	private void handleRegister(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
        final boolean singleStep = SystemServlet.singleStepMode;
        final String formPostURI = lookupStrings[2];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

		// As in handleConfig, non-admins see not-found rather than a permission error.
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(lookupStrings[5]);
		}

		if (AdminMacros.postOnlyOperation(request, response, getServletContext(), formPostURI, null)==false) {
			return;
		}

		try {
			WebAdaptor joiningWebAdaptor = AdminMacros.buildWebAdaptorFromRequest(request);

			// Messages added while the adaptor was built from the request stop registration before
			// any crypto or store work.
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), formPostURI)) {
				return;
			}

			// May be null; the reply below then carries the shared key unencrypted instead of
			// encrypting it with this key.
			RSACrypto crypto = AdminMacros.buildRSACryptoFromRequest(request);

			boolean webAdaptorExists = false;
			WebAdaptor[] webAdaptors = systemManager.getAllWebAdaptors();
			for(int i=0, size=webAdaptors.length; i<size; i++)
			{
				WebAdaptor webAdaptor = webAdaptors[i];
				// An adaptor counts as a duplicate when both its URL and its machine name match,
				// ignoring case; for example, a joining adaptor whose URL differs from an existing
				// one only in letter case is rejected.
				if (webAdaptor.getURL().equalsIgnoreCase(joiningWebAdaptor.getURL()) &&
					webAdaptor.getMachineName().equalsIgnoreCase(joiningWebAdaptor.getMachineName()))
				{
					webAdaptorExists = true;
					if (!singleStep) { break; }
				}
			}
			if (webAdaptorExists) {
				// Thrown inside the try, so the catch below turns it into a message for the form
				// post URI rather than a ServletException.
				throw new AdminException(lookupStrings[6] + joiningWebAdaptor.getURL() + lookupStrings[0]);
			}

			// The returned config supplies the shared key reported in the JSON reply.
			WebAdaptorConfig webAdaptorConfig = systemManager.registerWebAdaptor(joiningWebAdaptor);

			if (adminRequest.getResponseFormat()==ResponseFormat.HTML)
			{
				AdminMacros.redirectToParent(request, response);
				return;
			} else {
				// The JSON reply combines the shared key, the joining adaptor, the security
				// protocol, and the HTTP and HTTPS port numbers read from the web server home
				// directory.
				SecurityConfig securityConfig = siteManager.getSecurityManager().getSecurityConfig();

				JSONObject json = new JSONObject();
				json.put(lookupStrings[7], crypto==null?webAdaptorConfig.getSharedKey():crypto.encrypt(webAdaptorConfig.getSharedKey()));
				json.put(lookupStrings[3], joiningWebAdaptor.toJSON());
				json.put(lookupStrings[10], securityConfig.getProtocol());
				json.put(lookupStrings[4], TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false)));
				json.put(lookupStrings[1], TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false)));
				json.put(lookupStrings[9], lookupStrings[8]);
				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
			}
		} catch(AdminException ae) {
			// If no messages are sent, the method returns with no JSON response attribute set.
			adminRequest.addMessage(ae.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), formPostURI)) { return; }
		}
	}
}
