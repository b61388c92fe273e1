/*
 * Serves the admin REST resource for site users. The first path token picks an operation, which
 * reads request parameters and calls the user or role store of a shared SiteSecurityManager. It
 * answers either by forwarding to a page or, for the JSON and PJSON formats, by storing a
 * JSONObject in a request attribute. Mutating operations keep one order: admin check, post-only
 * check, parameter reading, an early stop when messages are pending, the store call, then the
 * success response. Failures inside an operation's try become messages on the AdminRequest, and
 * anything escaping an operation is wrapped in a ServletException by service.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class UsersServlet
 */
public class UsersServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Assigned once in init and read by every handler, so it must be set before any request is
	 * served.
	 */
	private SiteSecurityManager securityManager = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init runs first so that getServletContext works in the handlers later.
		super.init(config);
		try {
			this.securityManager = SiteManager.getInstance()
					.getSecurityManager();
		} catch (Exception e) {
			// Any failure to get the security manager aborts initialization, so the container does
			// not put this servlet into service.
			throw new ServletException(e);
		}
	}

	/**
	 * Overriding service means every HTTP method reaches the same dispatch; method limits per
	 * operation come from postOnlyOperation inside each handler.
	 */
	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			// With no tokens left, the request addresses the users resource itself, which only
			// reports whether the user store is read-only.
			if (adminRequest.getURITokens().size() == 0) {
				boolean isUserStoreReadOnly = securityManager.getUserStore()
						.isReadOnly();
				// Set as an attribute so a forwarded page can read the flag as well.
				request.setAttribute(
						RequestScopeAttributes.IS_USERSTORE_READONLY,
						isUserStoreReadOnly);

				// Every format other than JSON and PJSON, HTML included, takes the default branch
				// and forwards to a page; the JSON branch writes nothing to the response itself
				// and only sets the JSON_RESPONSE attribute.
				switch (adminRequest.getResponseFormat()) {
				default:
					getServletContext().getRequestDispatcher(STRINGS[4])
							.forward(request, response);
					break;
				case JSON:
				case PJSON:
					JSONObject jsObj = new JSONObject();
					jsObj.put(STRINGS[13], isUserStoreReadOnly);
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
							jsObj);
					break;
				}
				return;
			}

			// remove(0) takes the operation token out of the AdminRequest's token list, so
			// anything reading that list afterwards sees only the tokens after it.
			String uriToken = adminRequest.getURITokens().remove(0);

			// Tokens are compared without regard to case; a token matching none of the branches
			// ends in a not-found error, which the catch below wraps.
			if (uriToken.equalsIgnoreCase(STRINGS[8])) {
				listAllUsers(request, response);
			} else if (uriToken.equalsIgnoreCase(STRINGS[10])) {
				getTotalUsers(request, response);
			} else if (uriToken.equalsIgnoreCase(STRINGS[5])) {
				listUsersFrom(request, response);
			} else if (uriToken.equalsIgnoreCase(STRINGS[7])) {
				addUser(request, response);
			} else if (uriToken.equalsIgnoreCase(STRINGS[12])) {
				deleteUser(request, response);
			} else if (uriToken.equalsIgnoreCase(STRINGS[6])) {
				updateUser(request, response);
			} else if (uriToken.equalsIgnoreCase(STRINGS[9])) {
				assignRolesToUser(request, response);
			} else if (uriToken.equalsIgnoreCase(STRINGS[1])) {
				removeRolesFromUser(request, response);
			} else if (uriToken.equalsIgnoreCase(STRINGS[11])) {
				getUserPrivilege(request, response);
			} else {
				AdminMacros.throwResourceNotFoundException(uriToken);
			}

		} catch (Exception e) {
			// Errors thrown outside a handler's own try also arrive here, such as the not-found
			// error raised for non-admin callers.
			throw new ServletException(e);
		}

	}

	/**
	 * Computes a named user's privilege. A false result from postOnlyOperation ends the method
	 * before any parameter is read. When messages are pending after the name is read, they are
	 * sent and nothing is computed. JSON answers carry only privilege.toString(), while the page
	 * gets the Privilege object itself as a request attribute.
	 */
	private void getUserPrivilege(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String jsfPath = STRINGS[22];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		if (!AdminMacros.postOnlyOperation(request, response,
				getServletContext(), jsfPath, null)) {
			return;
		}

		try {
			String userName = RequestUtil
					.getRequiredParameterIgnoreCase(STRINGS[0], request);

			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsfPath)) {
				return;
			}

			Privilege privilege = securityManager
					.computePrivilegeForUser(userName);
			switch (adminRequest.getResponseFormat()) {
			default:
				request.setAttribute(RequestScopeAttributes.PRIVILEGE,
						privilege);
				getServletContext().getRequestDispatcher(jsfPath).forward(
						request, response);
				break;
			case JSON:
			case PJSON:
				JSONObject jsObj = new JSONObject();
				jsObj.put(STRINGS[21], privilege.toString());
				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
						jsObj);
				break;
			}
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			// If sendMessagesIfNotEmpty returns false, the handler still finishes the response: a
			// redirect to the parent for HTML, a JSON success marker otherwise.
			if (!AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsfPath)) {
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					AdminMacros.redirectToParent(request, response);
				} else {
					AdminMacros.setJSONResponseSuccess(null, request);
				}
			}
			return;
		}

	}

	/**
	 * Static, so every request and instance shares it; when true, the role and user loops below
	 * stop after their first element.
	 */
	public static boolean stopAfterOne;

	private void removeRolesFromUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Copied into a local at entry so one request uses a single value even if the static field
		// changes meanwhile.
		boolean stopFlag = stopAfterOne;
		String jsfPath = STRINGS[2];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		// Non-admin callers get the same not-found error as an unknown token; it is thrown outside
		// the try, so it reaches service instead of becoming a message.
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(STRINGS[1]);
		}

		if (!AdminMacros.postOnlyOperation(request, response,
				getServletContext(), jsfPath, null)) {
			return;
		}
		try {
			String userName = RequestUtil
					.getRequiredParameterIgnoreCase(STRINGS[0], request);
			// Roles are optional here, unlike in assignRolesToUser; with no roles parameter the
			// stores are not called and the request still ends with the success response.
			String rawRoles = RequestUtil
					.getParameterIgnoreCase(STRINGS[3], request);

			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsfPath)) {
				return;
			}

			if (rawRoles != null) {
				String[] roles = rawRoles.split("");
				List<String> rolesList = new ArrayList<String>();
				for (String r : roles) {
					r = r.trim();
					// Pieces that are blank after trimming are dropped and never reach the role
					// store.
					if (!r.equals("")) {
						rolesList.add(r);
					}
					if (stopFlag)
						break;
				}

				// The user must exist: a null result or an empty stored name is reported as
				// user-does-not-exist before any role change.
				User u = securityManager.getUserStore().getUser(userName);
				if (u == null || u.getUsername().isEmpty()) {
					throw new Exception(
							AdminRestLogCode.USER_DOES_NOT_EXIST.message());
				}
				// The role store receives the name as the user store holds it, not as typed in the
				// request.
				userName = u.getUsername();

				securityManager.getRoleStore().removeRoles(userName, rolesList);
			}
		} catch (Exception e) {
			// When the message is sent the method returns; if sendMessagesIfNotEmpty returns
			// false, control falls through to the same success response as a normal run.
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsfPath)) {
				return;
			}
		}
		// HTML clients are redirected to the parent resource; other formats get a JSON success
		// marker on the request.
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	private void assignRolesToUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		boolean stopFlag = stopAfterOne;
		String jsfPath = STRINGS[26];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(STRINGS[9]);
		}

		if (!AdminMacros.postOnlyOperation(request, response,
				getServletContext(), jsfPath, null)) {
			return;
		}

		try {
			String userName = RequestUtil
					.getRequiredParameterIgnoreCase(STRINGS[0], request);
			// Roles are required here, so a missing value is handled with the other parameter
			// messages before anything is split.
			String rawRoles = RequestUtil
					.getRequiredParameterIgnoreCase(STRINGS[3], request);

			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsfPath)) {
				return;
			}

			String[] roles = rawRoles.split("");
			List<String> rolesList = new ArrayList<String>();
			for (String r : roles) {
				r = r.trim();
				if (!r.equals("")) {
					rolesList.add(r);
				}
				if (stopFlag)
					break;
			}

			// Same existence check and name substitution as in removeRolesFromUser, applied before
			// assigning.
			User u = securityManager.getUserStore().getUser(userName);
			if (u == null || u.getUsername().isEmpty()) {
				throw new Exception(
						AdminRestLogCode.USER_DOES_NOT_EXIST.message());
			}
			userName = u.getUsername();

			securityManager.getRoleStore().assignRoles(userName, rolesList);

		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsfPath)) {
				return;
			}
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	private void updateUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String jsfPath = STRINGS[23];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(STRINGS[6]);
		}

		if (!AdminMacros.postOnlyOperation(request, response,
				getServletContext(), jsfPath, null)) {
			return;
		}

		try {
			// Builds the user from request parameters; the false flag here and true in addUser is
			// the only difference between the two builds.
			User u = AdminMacros.buildUserFromRequest(request, false);

			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsfPath)) {
				return;
			}

			// Reached only when no messages are pending after the build.
			securityManager.getUserStore().updateUser(u);
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsfPath)) {
				return;
			}
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	private void deleteUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String jsfPath = STRINGS[14];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(STRINGS[12]);
		}

		if (!AdminMacros.postOnlyOperation(request, response,
				getServletContext(), jsfPath, null)) {
			return;
		}
		try {
			String userName = RequestUtil
					.getRequiredParameterIgnoreCase(STRINGS[0], request);

			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsfPath)) {
				return;
			}

			// The name goes to the user store exactly as given, with no existence lookup as in the
			// role operations.
			securityManager.getUserStore().deleteUser(userName);
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsfPath)) {
				return;
			}
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	private void addUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String jsfPath = STRINGS[27];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(STRINGS[7]);
		}

		if (!AdminMacros.postOnlyOperation(request, response,
				getServletContext(), jsfPath, null)) {
			return;
		}

		try {
			User u = AdminMacros.buildUserFromRequest(request, true);

			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsfPath)) {
				return;
			}

			// The super user name is compared without regard to case and rejected as already
			// existing, so this path never adds a store user with that name.
			if (this.securityManager.getSuperUserName().equalsIgnoreCase(
					u.getUsername())) {
				throw new Exception(
						AdminRestLogCode.USER_NAME_ALREADY_EXISTS.message());
			}
			securityManager.getUserStore().addUser(u);
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsfPath)) {
				return;
			}
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	/**
	 * Pages through all users. The start index defaults to 0 and the page size to 1000; supplied
	 * values must pass the positive-integer check. Example: no start index and a page size of "50"
	 * calls getAllUsers(list, 0, 50). The store fills list and returns whether more users remain
	 * beyond that page.
	 */
	private void listAllUsers(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		boolean stopFlag = stopAfterOne;
		String jsfPath = STRINGS[28];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

		if (!AdminMacros.postOnlyOperation(request, response,
				getServletContext(), jsfPath, null)) {
			return;
		}

		try {
			String startIdxStr = RequestUtil.getParameterIgnoreCase(STRINGS[29],
					request);
			String pageSize = RequestUtil.getParameterIgnoreCase(STRINGS[30], request);
			List<User> list = new ArrayList<User>();

			UserStore userStore = securityManager.getUserStore();

			if (startIdxStr == null) {
				startIdxStr = String.valueOf(0);
			} else if (!Validator.validatePositiveInteger(startIdxStr)) {
				throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT
						.params(STRINGS[29], startIdxStr).message());
			}
			if (pageSize == null) {
				pageSize = String.valueOf(1000);
			} else if (!Validator.validatePositiveInteger(pageSize)) {
				throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT
						.params(STRINGS[30], pageSize).message());
			}
			// If a validated value does not fit in an int, parseInt throws NumberFormatException,
			// which the catch below reports as a message.
			boolean hasMore = userStore.getAllUsers(list,
					Integer.parseInt(startIdxStr), Integer.parseInt(pageSize));

			switch (adminRequest.getResponseFormat()) {
			default:
				request.setAttribute(RequestScopeAttributes.SECURITY_USERS,
						list);

				getServletContext().getRequestDispatcher(jsfPath).forward(
						request, response);
				break;
			case JSON:
			case PJSON:
				JSONObject jsObj = new JSONObject();
				JSONArray jsArray = new JSONArray();
				for (User u : list) {
					jsArray.put(u.toJSON());
					if (stopFlag)
						break;
				}
				jsObj.put(STRINGS[16], jsArray);
				// hasMore tells the client whether to ask again with a higher start index.
				jsObj.put(STRINGS[20], hasMore);
				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
						jsObj);
				break;
			}

		} catch (Exception e) {
			// Unlike the mutating operations, no success fallback follows; if nothing is sent, the
			// response stays as the handler left it.
			adminRequest.addMessage(e.getMessage());
			AdminMacros
					.sendMessagesIfNotEmpty(request, response,
							getServletContext(), jsfPath);
		}
	}

	/**
	 * Returns the user count as a long. Unlike the other operations here, it runs no post-only or
	 * admin check.
	 */
	private void getTotalUsers(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String jsfPath = STRINGS[25];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

		try {
			UserStore userStore = securityManager.getUserStore();

			long totalUsers = userStore.getTotalUsers();

			switch (adminRequest.getResponseFormat()) {
			default:
				request.setAttribute(RequestScopeAttributes.TOTAL_USERS,
						totalUsers);

				getServletContext().getRequestDispatcher(jsfPath).forward(
						request, response);
				break;
			case JSON:
			case PJSON:
				JSONObject jsObj = new JSONObject();
				jsObj.put(STRINGS[24], totalUsers);
				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
						jsObj);
				break;
			}

		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			AdminMacros
					.sendMessagesIfNotEmpty(request, response,
							getServletContext(), jsfPath);
		}
	}

	private void listUsersFrom(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Lists users selected by a match pattern, up to a limit. A null pattern is passed to the
		// store unchanged when the parameter is absent. The limit only has to pass a general
		// integer check, so zero or negative values reach the store as given. Results and hasMore
		// are reported as in listAllUsers.
		boolean stopFlag = stopAfterOne;
		String jsfPath = STRINGS[17];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

		if (!AdminMacros.postOnlyOperation(request, response,
				getServletContext(), jsfPath, null)) {
			return;
		}
		try {
			String matchPattern = RequestUtil.getParameterIgnoreCase(STRINGS[15],
					request);
			String limit = RequestUtil.getParameterIgnoreCase(STRINGS[18], request);

			if (limit == null) {
				// The default limit is parsed by the same parseInt call as a supplied one, so it
				// must be an integer text.
				limit = STRINGS[19];
			} else if (!Validator.validateInteger(limit)) {
				throw new Exception(AdminRestLogCode.INVALID_VALUE
						.params(STRINGS[18]).message());
			}

			List<User> list = new ArrayList<User>();

			boolean hasMore = securityManager.getUserStore().getAllUsers(list,
					matchPattern, Integer.parseInt(limit));

			switch (adminRequest.getResponseFormat()) {
			default:
				request.setAttribute(RequestScopeAttributes.SECURITY_USERS,
						list);
				getServletContext().getRequestDispatcher(jsfPath).forward(
						request, response);
				break;
			case JSON:
			case PJSON:
				JSONObject jsObj = new JSONObject();
				JSONArray jsArray = new JSONArray();
				for (User u : list) {
					jsArray.put(u.toJSON());
					if (stopFlag)
						break;
				}
				jsObj.put(STRINGS[16], jsArray);
				jsObj.put(STRINGS[20], hasMore);
				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
						jsObj);
				break;
			}

		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			AdminMacros
					.sendMessagesIfNotEmpty(request, response,
							getServletContext(), jsfPath);
		}
	}

	/**
	 * Text constants used as parameter names, JSON keys and page paths, filled once by the static
	 * block when the class loads.
	 */
	private static final String[] STRINGS;

	static {
		// Thirty-one slots cover indexes 0 to 30, which are the indexes this class uses.
		String[] strings = new String[31];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
		strings[11] = decode("");
		strings[12] = decode("");
		strings[13] = decode("");
		strings[14] = decode("");
		strings[15] = decode("");
		strings[16] = decode("");
		strings[17] = decode("");
		strings[18] = decode("");
		strings[19] = decode("");
		strings[20] = decode("");
		strings[21] = decode("");
		strings[22] = decode("");
		strings[23] = decode("");
		strings[24] = decode("");
		strings[25] = decode("");
		strings[26] = decode("");
		strings[27] = decode("");
		strings[28] = decode("");
		strings[29] = decode("");
		strings[30] = decode("");
		STRINGS = strings;
	}

	/**
	 * Decodes a string constant by XOR-ing each character with a repeating
	 * five-value key.
	 */
	private static String decode(String encoded) {
		// toCharArray returns a new array, so the argument string stays unchanged.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Position i uses key slot i % 5, so the slots repeat every five characters; positions
			// 0, 5 and 10 share the first key.
			switch (i % 5) {
			case 0:
				key = 93;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 119;
				break;
			case 3:
				key = 58;
				break;
			default:
				key = 38;
				break;
			}
			// XOR undoes itself, so applying the same key sequence twice gives back the original
			// text.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal results share one String instance.
		return new String(chars).intern();
	}

}
