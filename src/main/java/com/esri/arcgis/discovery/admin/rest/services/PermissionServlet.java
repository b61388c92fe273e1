/*
 * Serves the permissions of a folder, or of a service inside it, for the admin REST API. With no
 * URI token left, it lists the resource's permissions as JSON or forwards to a list page.
 * Otherwise the next token picks an operation: add a permission, check children for opposing
 * permissions, or delete one. The add and check operations share one flow: a POST-only gate,
 * building input from parameters, sending any collected messages, and acting on the site's
 * PermissionManager; add and delete also refresh the security manager afterwards.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PermissionServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// Strings are kept XOR-encoded and decoded when the class is loaded.
	private static final String[] TEXT = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("")
	};

	/**
	 * Each char is XORed with one of five keys chosen by its position modulo 5, so the keys repeat
	 * every five chars; for example, the char at index 6 has 6 % 5 = 1 and is XORed with 92. The
	 * result is interned, so it is the pooled canonical instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 7;
				break;
			case 1:
				key = 92;
				break;
			case 2:
				key = 125;
				break;
			case 3:
				key = 27;
				break;
			default:
				key = 9;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

			Folder folder = RequestUtil.getFolder(request);
			// The attribute is null when the request addresses a folder, not a service; that
			// choice decides both the Resource shape and the list page.
			Service service = (Service) request.getAttribute(RequestScopeAttributes.SERVICE);
			String listPage = TEXT[6];

			PermissionManager permManager = SiteManager.getInstance().getPermissionManager();

			Resource res = null;
			// A service resource is keyed by folder, service name and type; without a service, the
			// Resource is built from the folder name alone.
			if (service != null) {
				listPage = TEXT[7];
				res = new Resource(folder.getName(), service.getName(), service.getType().toString());
			} else
				res = new Resource(folder.getName());

			// No tokens left means the request targets the permissions collection itself rather
			// than an operation.
			if (adminRequest.getURITokens().size() == 0) {
				Permission[] perms = permManager.getAllPermissions(res);
				// The array is stored as an attribute for every format, so a page reached by the
				// forward below can render it.
				request.setAttribute(RequestScopeAttributes.ARRAY_OF_PERMISSIONS, perms);
				
				// JSON and PJSON build a response object into a request attribute instead of
				// writing to the response. Any other format forwards to listPage, which the
				// service branch above may have switched.
				switch (adminRequest.getResponseFormat()) {
				case JSON:
				case PJSON:
					JSONObject jsonResponse = new JSONObject();
					JSONArray permArray = new JSONArray();
					for (Permission perm : perms) {
						permArray.put(toJSON(perm));
					}
					jsonResponse.put(TEXT[4], permArray);

					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);

					break;

				default:
					getServletContext().getRequestDispatcher(listPage).forward(request, response);
				}

				return;
			}

			// The first remaining token names the operation, and all comparisons below ignore
			// case.
			String nextToken = adminRequest.getURITokens().remove(0);

			if (TEXT[5].equalsIgnoreCase(nextToken)) {
				addPermission(request, response);
				return;
			}

			if (TEXT[1].equalsIgnoreCase(nextToken)) {
				checkChildPermissionConflicts(request, response);
				return;
			}

			if ((folder.getName().equals("")) || (folder.getName().equals("")))
				if (TEXT[3].equalsIgnoreCase(nextToken)) {
					deletePermission(request, response);
					return;
				}

			// Any token that no operation above matched is passed here with the token itself; this
			// and any other exception in the try is rethrown wrapped in a ServletException.
			AdminMacros.throwResourceNotFoundException(nextToken);

		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Builds a permission from request parameters for the current folder or service, then asks the
	 * PermissionManager whether children of its resource hold opposing permissions for the same
	 * principal and operation. The Boolean result goes to the page as an attribute, or into JSON
	 * under the TEXT[1] key.
	 */
	private void checkChildPermissionConflicts(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String nextPage = TEXT[2];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		Folder folder = RequestUtil.getFolder(request);

		Service service = (Service) request.getAttribute(RequestScopeAttributes.SERVICE);
		String svcName = null;
		String svcType = null;
		if (service != null) {
			svcName = service.getName();
			svcType = service.getType().toString();
		}

		// Processing stops here whenever postOnlyOperation returns false.
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), nextPage, null)) {
			return;
		}

		try {
			Permission perm = AdminMacros.buildPermissionFromRequest(folder.getName(), svcName, svcType, request);

			// Problems found while building the permission are collected as messages; if any
			// exist, they are sent and no lookup is made.
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), nextPage)) {
				return;
			}

			PermissionManager permManager = SiteManager.getInstance().getPermissionManager();
			Resource res = perm.getResource();
			String operation = perm.getOperation();
			Boolean hasConflict = permManager.hasChildrenWithOpposingPermissions(perm.getPrincipal(), res, operation);

			switch (adminRequest.getResponseFormat()) {
			// The default case is listed first, but case order does not affect matching: formats
			// other than JSON and PJSON forward to nextPage with the flag set.
			default:
				request.setAttribute(RequestScopeAttributes.HAS_CHILD_PERMS_CONFLICT, hasConflict);
				getServletContext().getRequestDispatcher(nextPage).forward(request, response);
				break;
			case JSON:
			case PJSON:
				JSONObject jsonResponse = new JSONObject();
				jsonResponse.put(TEXT[1], hasConflict);

				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);

				break;
			}
		} catch (Exception e) {
			// A failure is turned into a message for the client instead of propagating; if
			// sendMessagesIfNotEmpty returns false, the method just ends.
			adminRequest.addMessage(e.getMessage());

			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), nextPage))
				return;
		}
	}

	/**
	 * get the permission ID of the currently selected permission and delete it
	 * from permision store
	 */
	private void deletePermission(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only the id parameter is needed, so unlike addPermission this does not read the folder
		// or service.
		String nextPage = TEXT[8];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), nextPage, null)) {
			return;
		}

		try {
			String id = RequestUtil.getRequiredParameterIgnoreCase(TEXT[9], request);

			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), nextPage)) {
				return;
			}

			PermissionManager permManager = SiteManager.getInstance().getPermissionManager();

			// The permission is removed by id, and then the security manager is refreshed, the
			// same order addPermission uses.
			permManager.cleanPermission(id);
			SiteManager.getInstance().getSecurityManager().refreshPermission();
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());

			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), nextPage)) {
				return;
			}
		}

		// HTML clients are redirected to the parent resource; every other format gets a success
		// JSON response.
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToParent(request, response);
		else
			AdminMacros.setJSONResponseSuccess(null, request);
	}

	/**
	 * Builds a permission from request parameters against the current folder and optional service,
	 * stores it through the PermissionManager, and refreshes the security manager. Validation
	 * messages or exceptions are returned through nextPage, and otherwise the client gets a
	 * redirect or success JSON, depending on format.
	 */
	private void addPermission(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String nextPage = TEXT[0];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		Folder folder = RequestUtil.getFolder(request);

		Service service = (Service) request.getAttribute(RequestScopeAttributes.SERVICE);
		String svcName = null;
		String svcType = null;
		if (service != null) {
			svcName = service.getName();
			svcType = service.getType().toString();
		}

		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), nextPage, null)) {
			return;
		}

		try {
			Permission perm = AdminMacros.buildPermissionFromRequest(folder.getName(), svcName, svcType, request);

			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), nextPage)) {
				return;
			}

			PermissionManager permManager = SiteManager.getInstance().getPermissionManager();

			permManager.addPermission(perm);

			SiteManager.getInstance().getSecurityManager().refreshPermission();
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());

			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), nextPage)) {
				return;
			}
		}

		if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToParent(request, response);
		else
			AdminMacros.setJSONResponseSuccess(null, request);
	}

	/**
	 * Produces the four-field JSON form used by the list response. The rule is serialized through
	 * its own toJSON, and the resource field holds the child URL, or null when the resource is the
	 * root.
	 */
	public JSONObject toJSON(Permission perm) {
		JSONObject jsonResponse = new JSONObject();

		jsonResponse.put(TEXT[9], perm.getPrincipal());
		jsonResponse.put(TEXT[10], perm.getRule().toJSON());
		jsonResponse.put(TEXT[12], perm.getResource().getChildURLAsNullIfRoot());
		jsonResponse.put(TEXT[11], perm.getOperation());

		return jsonResponse;
	}
}
