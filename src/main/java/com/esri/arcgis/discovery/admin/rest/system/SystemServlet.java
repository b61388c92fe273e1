/*
 * Routes requests under the system admin resource by taking the first URI token as a sub-resource
 * key and forwarding to a named dispatcher whose decoded name matches it, ignoring case. With no
 * token and a ready site, it either forwards to an HTML view or builds a JSON object listing three
 * child resource names. When no ready-site route matches and the site is configured, one further
 * key is served after security validation. Login requests on that key get their full URL stored as
 * the redirect target. Anything else ends in a resource-not-found error, and every exception is
 * wrapped in a ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SystemServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * Static and public, so one value is shared by every servlet instance;
     * WebAdaptorCollectionServlet reads it and may flip it.
     */
    public static boolean singleStepMode;

	// Resource and dispatcher names, stored obfuscated and decoded at class load
	private static final String[] lookupStrings = decodeStrings(new String[] {
		"", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
	});

	/**
	 * XORs each character with a key chosen by its index modulo 5 (3, 9, 11, 94, 101), then
	 * interns the result; for example, the character at index 7 uses 7 % 5 = 2, so key 11. An
	 * empty input string stays empty.
	 */
	private static String[] decodeStrings(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 5) {
					case 0: key = 3; break;
					case 1: key = 9; break;
					case 2: key = 11; break;
					case 3: key = 94; break;
					default: key = 101; break;
				}
				chars[j] = (char) (chars[j] ^ key);
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

			List uriTokens = adminRequest.getURITokens();
			String subHandlerKey = null;

			int size = uriTokens.size();
			if (size > 0) {
				// Removes the key from the token list, so only the rest of the path stays in it
				// for whatever handles the request next.
				subHandlerKey = (String)uriTokens.remove(0);
			}

			if (SiteManager.getInstance().isSiteReady())
			{
				// Uses the count taken before the removal, so subHandlerKey is null exactly in
				// this branch.
				if (size==0)
				{
					if (adminRequest.getResponseFormat()==ResponseFormat.HTML)
					{
						getServletContext().getRequestDispatcher(lookupStrings[0]).forward(request, response);
					} else {
						JSONObject json = new JSONObject();
						JSONArray endpoints = new JSONArray();
						endpoints.put(lookupStrings[9]);
						endpoints.put(lookupStrings[2]);
						endpoints.put(lookupStrings[1]);
						json.put(lookupStrings[6], endpoints);
						// The JSON is left as a request attribute instead of being written to the
						// response here.
						request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
					}
					return;
				} else {
					// A key that matches none of these routes falls through to the configured-site
					// check below instead of failing here.
					if (subHandlerKey.equalsIgnoreCase(lookupStrings[9])) {
						getServletContext().getNamedDispatcher(lookupStrings[18]).forward(request, response);
						return;
					} else
					if (subHandlerKey.equalsIgnoreCase(lookupStrings[2])) {
						getServletContext().getNamedDispatcher(lookupStrings[16]).forward(request, response);
						return;
					} else
					if (subHandlerKey.equalsIgnoreCase(lookupStrings[13])) {
						getServletContext().getNamedDispatcher(lookupStrings[12]).forward(request, response);
						return;
					} else
					if (subHandlerKey.equalsIgnoreCase(lookupStrings[5])) {
						getServletContext().getNamedDispatcher(lookupStrings[4]).forward(request, response);
						return;
					} else
					if (subHandlerKey.equalsIgnoreCase(lookupStrings[1])) {
						getServletContext().getNamedDispatcher(lookupStrings[14]).forward(request, response);
						return;
					} else
					if (subHandlerKey.equalsIgnoreCase(lookupStrings[15])) {
						getServletContext().getNamedDispatcher(lookupStrings[20]).forward(request, response);
						return;
					} else
					if (subHandlerKey.equalsIgnoreCase(lookupStrings[19])) {
						getServletContext().getNamedDispatcher(lookupStrings[8]).forward(request, response);
						return;
					} else
					if (subHandlerKey.equalsIgnoreCase(lookupStrings[17])) {
						getServletContext().getNamedDispatcher(lookupStrings[7]).forward(request, response);
						return;
					}
				}
			}

			// Reached when the site is not ready, or when it is ready but the key matched no route
			// above.
			if (SiteManager.getInstance().isSiteConfigured())
			{
				// The null check matters because a request with no tokens reaches this point when
				// the site is not ready.
				if ((subHandlerKey!=null) &&
					(subHandlerKey.equalsIgnoreCase(lookupStrings[10])))
				{
					// available once the site is configured, after the request passes security validation
					adminRequest.validateSecurity(true);

					switch(adminRequest.getRequestType())
					{
						case LOGIN:
							request.setAttribute(RequestScopeAttributes.REDIRECT, adminRequest.getFQRequestURL());
							getServletContext().getNamedDispatcher(lookupStrings[11]).forward(request, response);
							return;

						default:
							getServletContext().getNamedDispatcher(lookupStrings[3]).forward(request, response);
							return;
					}
				}
			}

			// Reached for every unmatched key, including a null key from an empty path.
			AdminMacros.throwResourceNotFoundException(subHandlerKey);
		} catch(Exception e) {
			throw new ServletException(e);
		}
	}
}
