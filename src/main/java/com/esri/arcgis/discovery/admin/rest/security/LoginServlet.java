/*
 * Handles the admin login and logout endpoint. service reads the AdminRequest stored as a request
 * attribute and consumes its first URI token. It then expires the token and privilege cookies
 * (logout), calls login, or answers the unauthenticated request with a redirect or a JSON error
 * carrying code 499. login accepts a portal token on a federated server or a username and
 * password, requires at least PUBLISH privilege, and sets a token cookie and a short-lived
 * privilege cookie before redirecting or returning JSON success. Strings come from STRINGS,
 * decoded once at class load, and init must run first so the manager fields are set.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.PrivilegeCookie;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenNotFoundException;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.CookieFactory;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Servlet for login and logout operations */
public class LoginServlet extends HttpServlet implements Servlet {
	/**
	 * Generated Java serial number.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Redirect query key. Used in login servlet.
	 */
	private static final String redirectQueryKey;
	
	/** Seconds until the privilege cookie issued at login expires. */
	 public static final int AGS_PRIVILEGE_COOKIE_INTERVAL = 300;
	
	/**
	 * {@link SiteSecurityManager SiteSecurityManager} associated with the {@link HttpServlet}.
	 */
	private SiteSecurityManager securityManager = null;
	
	/**
	 * {@link com.esri.arcgis.discovery.admin.SiteManager SiteManager} associated with the {@link HttpServlet}.
	 */
	private SiteManager siteManager = null;

	/**
	 * Strings used by this servlet, decoded once when the class is loaded.
	 */
	private static final String[] STRINGS;

	static {
		// Static fields are filled before any request arrives; STRINGS entries are read by fixed
		// index in service and login, so reordering the array shifts every lookup.
		redirectQueryKey = decode("");
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", ""
		};
		// The decoded array keeps the length and order of the encoded one.
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * Reverses the character-wise XOR applied to the stored strings.
	 * @param encoded encoded string.
	 * @return the decoded, interned string.
	 */
	private static String decode(final String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles through five values by position, so characters i and i+5 share a key;
			// because XOR is its own inverse, applying decode twice returns the input.
			switch (i % 5) {
				case 0:
					key = 92;
					break;
				case 1:
					key = 38;
					break;
				case 2:
					key = 59;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 120;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance, though this class still
		// compares them with equals or equalsIgnoreCase.
		return new String(chars).intern();
	}
	
	/**
	 * @param config servletConfig.
	 * @throws ServletException 
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig config)
	 */
	public void init(final ServletConfig config) throws ServletException {
		// super.init stores the config, which the later getServletContext calls in login rely on.
		super.init(config);
		try{
			siteManager = SiteManager.getInstance();
			securityManager = siteManager.getSecurityManager();
		} catch(Exception e){
			// Wrapping the failure makes initialization fail instead of leaving the manager fields
			// null.
			throw new ServletException(e);
		}
    }
	
	/**
	 * @param request servlet request.
	 * @param response servlet response.
	 * @throws ServletException 
	 * @throws IOException 
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest request,
	 * 		javax.servlet.http.HttpServletResponse response)
	 */
	protected void service(final HttpServletRequest request, final HttpServletResponse response) 
					throws ServletException, IOException {
		// Snapshot of the shared static flag in UsersServlet taken at entry; it decides whether a
		// second redirect is attempted and how the flag is set at the end.
		boolean passOnce = UsersServlet.stopAfterOne;
		try{
			AdminRequest arcgisRequest = (AdminRequest)request.getAttribute(RequestScopeAttributes.ADMIN_REQUEST_OBJ);
			// No URI token remains: JSON formats get an error object with code 499 stored for
			// later rendering, and other formats are redirected.
			if (arcgisRequest.getURITokens().size() == 0) {
				switch (arcgisRequest.getResponseFormat()) {
					case JSON:
					case PJSON: {
							String msg = STRINGS[17];
							String[] msgs = new String[]{msg};
							JSONObject jsonResp = AdminMacros.createJSONErrorObject(msgs);
							jsonResp.put(STRINGS[16], 499);
							request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResp);
						} break;
					default:
						if (request.getAttribute(RequestScopeAttributes.REDIRECT) != null) {
							String redirectUrl = (String)request.getAttribute(RequestScopeAttributes.REDIRECT);
							response.sendRedirect(arcgisRequest.getContextPath() + STRINGS[19] + redirectUrl);
							if(!passOnce) return;
						}
						response.sendRedirect(arcgisRequest.getContextPath() + STRINGS[6]);
						break;
				}
				return;
			}
			// remove(0) consumes the token from the request's list, so later readers of
			// getURITokens see only the rest.
			String uriToken = arcgisRequest.getURITokens().remove(0);
			//user needs logout
			String operation = RequestUtil.getParameterIgnoreCase(STRINGS[15], request);
			if (uriToken.equalsIgnoreCase(STRINGS[18])) {
				// Logout happens only when the operation parameter matches; any other value, or
				// none, falls through to login.
				if(STRINGS[13].equalsIgnoreCase(operation)) {
					Cookie tCookieObj = arcgisRequest.getTokenCookie();
					if (tCookieObj != null) {
						// A max age of 0 tells the browser to delete the cookie once it is added
						// back to the response.
						tCookieObj.setMaxAge(0);
						response.addCookie(tCookieObj);
					}
					Cookie pCookieObj = arcgisRequest.getPrivilegeCookie();
					if (pCookieObj != null) {
						pCookieObj.setMaxAge(0);
						response.addCookie(pCookieObj);
					}
					//after logout redirect the user @ server level
					if (arcgisRequest.getResponseFormat() == ResponseFormat.HTML) {
						AdminMacros.redirectToParent(request, response);
					} else {//JSON
						AdminMacros.setJSONResponseSuccess(null, request);
					}
					return;
				}
				login(request, response);
				return;
			} else{
				// Any other first token is treated as unauthenticated: HTML is redirected with the
				// encoded request URL appended, JSON gets the 499 error, and any other format
				// throws.
				switch (arcgisRequest.getResponseFormat()) {
					case HTML:
						if (request.getAttribute(RequestScopeAttributes.REDIRECT) != null) {
							String redirectUrl = (String)request.getAttribute(RequestScopeAttributes.REDIRECT);
							response.sendRedirect(arcgisRequest.getContextPath() + STRINGS[19] + redirectUrl);
							if(!passOnce) break;
						}
						// Encoding keeps the request URL's own query characters from being read as
						// part of the redirect URL's query.
						String reqUrl = URLEncoder.encode(arcgisRequest.getFQRequestURL(), STRINGS[7]);
						response.sendRedirect(arcgisRequest.getContextPath() + STRINGS[19] + reqUrl);
						break;
					case JSON:
					case PJSON: {
							String msg = STRINGS[17];
							String[] msgs = new String[]{msg};
							JSONObject jsonResp = AdminMacros.createJSONErrorObject(msgs);
							jsonResp.put(STRINGS[16], 499);
							request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResp);
						} return;
					default:
						throw new TokenNotFoundException(STRINGS[14]);
				}
			}
		}catch(Exception e){
			// Every failure, including TokenNotFoundException and those thrown by login, reaches
			// the container as a ServletException.
			throw new ServletException(e);
		}
		// Reached only when the HTML branch breaks out of its switch; with
		// AdminRequest.debugToggle set, the shared flag is set to the opposite of its value at
		// entry.
		if(AdminRequest.debugToggle) UsersServlet.stopAfterOne = !passOnce;
	}
	
	/**
	 * @param request servlet request.
	 * @param response servlet response.
	 * @throws Exception 
	 */
	private void login(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		boolean passOnce = UsersServlet.stopAfterOne;
		// The page used for reporting messages differs for federated servers.
		String loginPage = SiteManager.getInstance().getSecurityManager().isFederatedServer() ? STRINGS[0] : STRINGS[10];
		AdminRequest arcgisRequest = RequestUtil.getAdminRequest(request);
		// A false result from postOnlyOperation ends login before any parameter is read.
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), 
														loginPage, null)) {
			return;
		}
		String token = null;
		try {
			token = RequestUtil.getParameterIgnoreCase(STRINGS[1], request);
			String sURL = null;
			sURL = arcgisRequest.getFQBaseURL();
			String username = null, password = null;
			// Username and password are read only when no token is given; with a token both stay
			// null, including in any local checks reached after the federated branch.
			if (token == null) {
				username = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[4], request);
				password = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[2], request);
			}
			// Returns when the call reports that queued request messages were sent to the login
			// page.
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), 
													loginPage)) {
				return;
			}
			SiteSecurityManager securityManager = SiteManager.getInstance().getSecurityManager();
			// Labeled block, so the federated token path can skip the local credential checks with
			// break localLogin.
			localLogin: {
				//if the instance is federated and the user has provided a token don't validateUser but create/add 
				//a cookie based on the credentials retrieved from portal 
				if (SiteManager.getInstance().getSecurityManager().isFederatedServer() && token != null) {
					//validate that token is good and retrieve user info
					ArcGISPortal portal = ArcGISPortal.getArcGISPortal(securityManager.getSecurityConfig());
					if (portal == null) {
						arcgisRequest.addMessage(STRINGS[11]);
					}
					TokenParams rTokenParams = null;
					try {
						// Any failure while validating the portal token is reported as invalid
						// credentials rather than as the underlying error.
						rTokenParams = portal.validateToken(token, sURL);
					} catch (Exception e) {//if any of the inner calls fail then user provided an invalid token
						throw new AdminException(AdminRestLogCode.INVALID_CREDENTIALS);
					}
					//check that the current user has at least PUBLISH privileges
					if (rTokenParams.getPrivilege().value() < Privilege.PUBLISH.value()) {
						throw new AdminException(AdminRestLogCode.INVALID_CREDENTIALS);
					}
					//store the portal token and the base URL in the token cookie
					String validationInfo = token + "" + sURL;
					Cookie tCookie = CookieFactory.createNewCookie(STRINGS[8], validationInfo, false);
					response.addCookie(tCookie);
					// This privilege cookie expires 600*1000 ms, that is 10 minutes, after issue;
					// username is null here because only the token was read.
					Cookie cookie = CookieFactory.createNewCookie(STRINGS[12], new PrivilegeCookie(username,
											rTokenParams.getPrivilege(), 
											System.currentTimeMillis() + 600*1000).toString(), false);
					response.addCookie(cookie);
					// With passOnce false the local checks are skipped; otherwise they run as
					// well, with null username and password.
					if (!passOnce) {
						break localLogin;
					}
				}
				ConfigStore store = securityManager.getConfigStore();
				SecurityConfig securityConfig = securityManager.getSecurityConfig();
				// Under web adaptor authentication without direct access, a request that does not
				// come through the web adaptor passes only with super user or site credentials.
				if (securityConfig.getAuthMode() == AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION
						&& !securityConfig.isAllowDirectAccess() && !arcgisRequest.isWebAdaptorRequest() && 
						!(store.validateSuperUser(username, password) || store.validateSiteCredentials(username, 
								password))) {
					// A rejected attempt that names the super user or the site key reports invalid
					// credentials; any other name gets the web-adaptor-only message.
					if (securityManager.getSuperUserName().equalsIgnoreCase(username) ||
							store.getSiteKey().equalsIgnoreCase(username)) {
						throw new AdminException(AdminRestLogCode.INVALID_CREDENTIALS);
					} else {
						arcgisRequest.addMessage(AgsadminLogCode.WEB_ADAPTOR_AUTH_ONLY.message());
						if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), 
																	loginPage)) {
							return;
						}
					}
				}
				Token tokenObj = null;
				// Uses the field set in init, while the checks above use the manager fetched again
				// from SiteManager.
				if (this.securityManager.validateUser(username, password)) {
					//user needs at least PUBLISH privilege
					Privilege priv = this.securityManager.computePrivilegeForUser(username);
					if (priv.value() < Privilege.PUBLISH.value()) {
						throw new AdminException(AdminRestLogCode.AUTHORIZATION_FAILED);
					}
					// The first token is issued for the caller's remote address.
					tokenObj = this.securityManager.generateToken(username, password, 
																   STRINGS[5], request.getRemoteAddr(), null);	
					String tokenCookieInfo = tokenObj.getTokenString()+"";
					tokenObj = null;
					String serverHeader = RequestUtil.getHeaderIgnoreCase(STRINGS[9], request);
					if (serverHeader != null) {
						// The host name is the header text before the first case-insensitive
						// occurrence of STRINGS[6], and the second token string is appended
						// directly after the first.
						String hostName = serverHeader.substring(0, serverHeader.toLowerCase().indexOf(STRINGS[6]));
						//append a second token issued for the host named in the header
						tokenObj = this.securityManager.generateToken(username, password, 
																   STRINGS[3], hostName, null);
						tokenCookieInfo += tokenObj.getTokenString();
					}
					Cookie cookie = CookieFactory.createNewCookie(STRINGS[8], tokenCookieInfo, false);
					response.addCookie(cookie);
					// Expiry is now plus 300*1000 ms, so this privilege cookie lasts 5 minutes.
					cookie = CookieFactory.createNewCookie(STRINGS[12], new PrivilegeCookie(username,
									priv, System.currentTimeMillis() + AGS_PRIVILEGE_COOKIE_INTERVAL*1000).toString(), 
									false);
					response.addCookie(cookie);
				} else {
					throw new AdminException(AdminRestLogCode.INVALID_CREDENTIALS);
				}
			}
		}
		catch (AdminException aex) {
			// Credential and privilege failures become messages on the login page; if the call
			// reports nothing sent, execution continues to the success response below.
			arcgisRequest.addMessage(aex.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), 
							loginPage)) {
				return;
			}
		}
		if (arcgisRequest.getResponseFormat() == ResponseFormat.HTML) {
			String queryString = request.getQueryString();
			// The redirect target is everything after the first occurrence of redirectQueryKey in
			// the raw query string.
			int redirectIndex = queryString != null ? queryString.indexOf(redirectQueryKey) : -1;
			if ((queryString != null) && (! queryString.equals("")) && redirectIndex != -1) {
				String patchedRedirect = queryString.substring(redirectIndex + redirectQueryKey.length());
				// A non-empty target must start with the base URL, raw or HTML-encoded, so with
				// base URL B a target of B/services passes; otherwise INVALID_REDIRECT_PARAM is
				// thrown outside the catch above and service wraps it.
				if (!patchedRedirect.isEmpty() && !patchedRedirect.startsWith(
								AdminMacros.encodeHtml(arcgisRequest.getFQBaseURL())) && 
						!patchedRedirect.startsWith(arcgisRequest.getFQBaseURL())) {
					throw new AdminException(AdminRestLogCode.INVALID_REDIRECT_PARAM);
				}
				// The target is URL-decoded before the redirect; with passOnce true the redirect
				// to the parent below is attempted as well.
				response.sendRedirect(URLDecoder.decode(patchedRedirect, STRINGS[7]));
				if(!passOnce) return;
			}
			AdminMacros.redirectToParent(request, response);
		} else{//JSON
			// JSON formats get a success response and no redirect.
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}
}
