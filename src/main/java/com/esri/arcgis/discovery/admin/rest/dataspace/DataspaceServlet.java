/*
 * Serves the admin REST resources for registered data items by reading the request's URI tokens
 * and matching the first one against patterns held in a static string table. A match routes to one
 * of several handlers: lookup by path, listing, find, register, unregister, validate one, validate
 * all, or reference count; anything else falls back to an index page. Each handler reads
 * case-insensitive request parameters, gathers problems as messages on the AdminRequest and, when
 * any exist, lets AdminMacros render them on that handler's own page. Results are set as a JSON
 * request attribute for the JSON and PJSON formats, and as request attributes forwarded to a page
 * otherwise. All data work goes through the DataspaceManager fetched from the SiteManager
 * singleton on each call.
 */
package com.esri.arcgis.discovery.admin.rest.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter;
import com.esri.arcgis.discovery.admin.dataspace.DataItemRegisterResult;
import com.esri.arcgis.discovery.admin.dataspace.DataItemUnregisterResult;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.dataspace.Dataspace;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.KeyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataspaceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Tokens that end an item path in internalService. Each URI token is lower-cased before the
	 * lookup, so an entry here can only match if it is itself lower case. The set is static and
	 * shared by all instances, and it is written only in the static initializer.
	 */
	private static Set<String> reservedTokens = new HashSet<>();
    /**
     * Strings used by position throughout the class as URI patterns, parameter names, page paths,
     * message texts and JSON keys. Reordering or resizing the table changes behaviour wherever an
     * index is used.
     */
    private static final String[] stringTable;

	// Builds the decoded string table and the tokens that end an item path.
	static {
		// Every entry passes through xorChars and then decodeChars, so it comes back interned.
		String[] table = new String[46];
		for (int i = 0; i < table.length; i++) {
			table[i] = decodeChars(xorChars(""));
		}
		stringTable = table;
		reservedTokens.add(decodeChars(xorChars("")));
		// Index 11 also names the JSON key for validation results, so the same string both ends a
		// path and labels that key.
		reservedTokens.add(stringTable[11]);
	}

	/**
	 * Wraps any exception from the handlers in a ServletException with the cause attached, so the
	 * container sees a single checked type.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			internalService(req, res);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected void internalService(HttpServletRequest req, HttpServletResponse res) throws Exception {
		AdminRequest adminReq = RequestUtil.getAdminRequest(req);
		List<String> tokens = adminReq.getURITokens();

		if (!tokens.isEmpty()) {
			// The first token picks the operation and is removed from the list. String.matches
			// treats each table entry as a regular expression that must match the whole token, and
			// the first test below that matches wins.
			String firstToken = tokens.remove(0);
			if (firstToken.matches(stringTable[6])) {

				// Remaining tokens name a nested item. They are appended to the path up to, but
				// not including, the first reserved token. For example, tokens a, b, a reserved
				// token, then c give count 2.
				if (!tokens.isEmpty()) {
					String pathInfo = "";
					int count = 0;
					for (String token : tokens) {
						String lToken = token.toLowerCase();
						if (reservedTokens.contains(lToken)) {
							break;
						}
						pathInfo += "" + token;
						count++;
					}

					// Drops the consumed path tokens from the front of the list. This is done
					// after the loop because removing from the list inside the for-each would
					// throw ConcurrentModificationException. In the example above, only the
					// reserved token and c stay.
					while (count > 0) {
						tokens.remove(0);
						count--;
					}

					DataItem item = SiteManager.getInstance().getDataspaceManager().findItemByPath(pathInfo);
					// An unknown path ends the request with an exception, which service converts
					// into a ServletException.
					if (item == null) {
						throw new Exception(AdminRestLogCode.ITEM_NOT_FOUND.message());
					}
					// The found item is put on the request before the forward, so the named target
					// can read it from there.
					req.setAttribute(RequestScopeAttributes.DATA_STORE_ITEM, item);
					getServletContext().getNamedDispatcher(stringTable[0]).forward(req, res);
				} else {
					// With no tokens after the first, the top-level items are listed instead.
					listRootItems(adminReq, req, res);
				}

				return;
			}

			if (firstToken.matches(stringTable[3])) {
				registerItem(adminReq, req, res);
				return;
			}

			if (firstToken.matches(stringTable[5])) {
				validateItem(adminReq, req, res);
				return;
			}

			if (firstToken.matches(stringTable[2])) {
				validateAllItems(adminReq, req, res);
				return;
			}

			if (firstToken.matches(stringTable[9])) {
				unregisterItem(adminReq, req, res);
				return;
			}

			if (firstToken.matches(stringTable[7])) {
				findDataItems(adminReq, req, res);
				return;
			}

			if (firstToken.matches(stringTable[1])) {
				computeTotalRefCount(adminReq, req, res);
				return;
			}

			if (firstToken.matches(stringTable[8])) {
				getServletContext().getNamedDispatcher(stringTable[4]).forward(req, res);
				return;
			}
		}

		// Reached when there are no tokens, or when the first token matches none of the patterns.
		forwardToIndex(adminReq, req, res);
	}

	private void computeTotalRefCount(AdminRequest adminReq, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		ResponseFormat respFormat = adminReq.getResponseFormat();
		String errorPage = stringTable[26];
		// A true result means the request has already been answered, so the handler stops here.
		if (DataspaceUtil.emptyQueryStringHtmlForward(errorPage, respFormat, req, res, getServletContext())) {
			return;
		}
		String itemPath = RequestUtil.getParameterIgnoreCase(stringTable[25], req);
		// A missing or empty path becomes a message rather than an exception, so it is reported on
		// the same page as other problems.
		if (DataspaceUtil.isEmptyString(itemPath)) {
			adminReq.addMessage(stringTable[27]);
		}

		if (adminReq.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), errorPage);
			return;
		}

		int refCount = 0;
		// JSON and PJSON share the attribute path; every other format forwards to this handler's
		// page.
		if ((respFormat == ResponseFormat.JSON) || (respFormat == ResponseFormat.PJSON)) {
			req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, Dataspace.toComputeTotalRefCountJson(refCount));
		} else {
			req.setAttribute(RequestScopeAttributes.TOTAL_REF_COUNT, Integer.valueOf(refCount));
			getServletContext().getRequestDispatcher(errorPage).forward(req, res);
		}
	}

	private void findDataItems(AdminRequest adminReq, HttpServletRequest req, HttpServletResponse res) throws Exception {
		ResponseFormat respFormat = adminReq.getResponseFormat();
		String errorPage = stringTable[13];
		if (DataspaceUtil.emptyQueryStringHtmlForward(errorPage, respFormat, req, res, getServletContext())) {
			return;
		}
		// At most one filter is built, with this precedence: id, parent path, ancestor path,
		// managed flag, then types alone. For example, a request with both a parent path and
		// managed=true gets a parent filter, and the managed value is ignored.
		DataItemFilter filter = null;

		String id = RequestUtil.getParameterIgnoreCase(stringTable[17], req);

		if (!DataspaceUtil.isEmptyString(id)) {
			filter = DataItemFilter.newIdFilter(id);
		}

		if (filter == null) {
			Collection types = null;
			try {
				types = DataspaceUtil.parseDataItemTypes(RequestUtil.getParameterIgnoreCase(stringTable[21], req));
			} catch (Exception e) {
				types = Collections.emptyList();
				adminReq.addMessage(e.getMessage());
				Dataspace.logger().log(Level.WARNING, AdminRestLogCode.INVALID_DATASPACE_ITEM_TYPE.params(req), e);
			}

			if (filter == null) {
				String parentPath = RequestUtil.getParameterIgnoreCase(stringTable[19], req);

				if (!DataspaceUtil.isEmptyString(parentPath)) {
					// The parsed types narrow parent and ancestor filters, and paths are trimmed
					// before use.
					filter = DataItemFilter.newParentFilter(parentPath.trim(), types);
				}

				if (filter == null) {
					String ancestorPath = RequestUtil.getParameterIgnoreCase(stringTable[14], req);

					if (!DataspaceUtil.isEmptyString(ancestorPath)) {
						filter = DataItemFilter.newAncestorFilter(ancestorPath.trim(), types);
					}
				}
			}

			if (filter == null) {
				String managed = RequestUtil.getParameterIgnoreCase(stringTable[18], req);

				if (!DataspaceUtil.isEmptyString(managed)) {
					// Boolean.valueOf gives true only for the text true, in any case. Any other
					// value, such as yes, builds a filter for false.
					filter = DataItemFilter.newManagedFilter(Boolean.valueOf(managed));
				}
			}

			// Types alone form a filter only when at least one type was parsed.
			if ((filter == null) && (!types.isEmpty())) {
				filter = DataItemFilter.newTypesOnlyFilter(types);
			}
		}

		if (filter == null) {
			// No usable parameter at all is reported as a message and handled with the other
			// messages below.
			adminReq.addMessage(stringTable[20]);
		}

		if (adminReq.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), errorPage);
			return;
		}

		Collection<DataItem> items = null;

		try {
			items = SiteManager.getInstance().getDataspaceManager().findItems(filter);

			String decrypt = RequestUtil.getParameterIgnoreCase(stringTable[23], req);
			// Boolean.parseBoolean accepts only true, ignoring case. Decryption also requires the
			// request scheme to equal stringTable[15]; otherwise BAD_REQUEST is raised inside this
			// try.
			if ((decrypt != null) && (Boolean.parseBoolean(decrypt))) {
				if (!req.getScheme().equalsIgnoreCase(stringTable[15])) {
					throw new AdminException(AdminRestLogCode.BAD_REQUEST);
				}

				DataspaceManager manager = SiteManager.getInstance().getDataspaceManager();

				// Each found item is passed to decryptCredentials before the collection is
				// serialized below.
				for (DataItem item : items) {
					manager.decryptCredentials(item);
				}
			}
		} catch (Exception e) {
			// A caught failure yields a generic message plus the exception text, or a fallback
			// text when the exception carries no message.
			adminReq.addMessage(stringTable[16]);
			String msg = e.getMessage();
			adminReq.addMessage(msg == null ? stringTable[22] : msg);
			Dataspace.logger().log(Level.SEVERE,
					AdminRestLogCode.UNABLE_TO_FIND_DATASPACE_ITEM.params(filter), new String[0]);
			AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), errorPage);
			return;
		}

		if ((respFormat == ResponseFormat.JSON) || (respFormat == ResponseFormat.PJSON)) {
			req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, DataItem.toItemsJson(items));
		} else {
			req.setAttribute(RequestScopeAttributes.FIND_RESULTS, items);
			getServletContext().getRequestDispatcher(errorPage).forward(req, res);
		}
	}

	private void registerItem(AdminRequest adminReq, HttpServletRequest req, HttpServletResponse res) throws Exception {
		ResponseFormat respFormat = adminReq.getResponseFormat();
		String errorPage = stringTable[38];

		// Only POST is accepted; a false result means the request was already answered.
		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), errorPage, null)) {
			return;
		}
		DataItem item = null;
		// The item arrives as JSON text. Each parse and check step adds a message instead of
		// throwing, so several problems can be reported in one response.
		String itemJsonString = RequestUtil.getParameterIgnoreCase(stringTable[24], req);
		if (!DataspaceUtil.isEmptyString(itemJsonString)) {
			JSONObject itemJson = null;
			try {
				itemJson = new JSONObject(itemJsonString);
			} catch (Exception e) {
				adminReq.addMessage(stringTable[34]);
				Dataspace.logger().log(Level.WARNING, AdminRestLogCode.PARAMETER_INVALID.params(stringTable[24]),
						new String[0]);
			}
			// Both follow-up steps run only when the text parsed. The field at stringTable[31] is
			// checked for invalid characters before the whole object is converted.
			if (itemJson != null)
				try {
					AdminMacros.validateForInvalidCharacters(itemJson.getString(stringTable[31]));
				} catch (Exception e) {
					adminReq.addMessage(e.getMessage());
					Dataspace.logger().log(Level.WARNING, AdminRestLogCode.PARAMETER_INVALID.params(stringTable[31]),
							new String[0]);
				}
			if (itemJson != null)
				try {
					item = DataItem.fromJson(itemJson);
				} catch (Exception e) {
					adminReq.addMessage(e.getMessage());
					Dataspace.logger().log(Level.WARNING, AdminRestLogCode.PARAMETER_INVALID.params(stringTable[24]),
							new String[0]);
				}
		} else {
			adminReq.addMessage(stringTable[39]);
		}

		// Items whose provider equals stringTable[30], ignoring case, require a logged-in
		// administrator. This check runs before any collected messages are sent.
		if ((item != null) && (item.getProvider() != null) && (item.getProvider().equalsIgnoreCase(stringTable[30]))
				&& (!adminReq.isLoggedInAdmin())) {
			AdminMacros.throwUnauthorizedForResourceException(stringTable[32]);
		}

		if (adminReq.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), errorPage);
			return;
		}

		DataspaceManager manager = SiteManager.getInstance().getDataspaceManager();
		DataItemRegisterResult result = null;
		try {
			result = manager.registerItem(item);
		} catch (Exception e) {
			adminReq.addMessage(stringTable[29]);
			adminReq.addMessage(e.getMessage());
			Dataspace.logger().log(Level.SEVERE,
					AdminRestLogCode.ERROR_REGISTERING_DATASPACE_ITEM.params(itemJsonString), e);
			AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), errorPage);
			return;
		}

		if ((respFormat == ResponseFormat.JSON) || (respFormat == ResponseFormat.PJSON)) {
			JSONObject respJson = result.toJson();

			// For such provider items, when the request scheme equals stringTable[33], the JSON
			// response also carries the site key and the site password passed through
			// KeyUtil.encryptKey.
			if ((item.getProvider() != null) && (item.getProvider().equalsIgnoreCase(stringTable[30])) && (req.getScheme().equalsIgnoreCase(stringTable[33]))) {
				respJson.put(stringTable[35], manager.getConfigStore().getSiteKey());
				respJson.put(stringTable[36], KeyUtil.encryptKey(manager.getConfigStore().getSitePassword(), true));
			}

			req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, respJson);
		} else if (DataItemRegisterResult.SUCCESS != result) {
			adminReq.addMessage(stringTable[37] + result + "");
			getServletContext().getRequestDispatcher(errorPage).forward(req, res);
		} else {
			res.sendRedirect(DataspaceUtil.itemUrl(req, item.getPath()));
		}
	}

	private void unregisterItem(AdminRequest adminReq, HttpServletRequest req, HttpServletResponse res) throws Exception {
		ResponseFormat respFormat = adminReq.getResponseFormat();
		String errorPage = stringTable[43];

		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), errorPage, null)) {
			return;
		}

		String itemPath = RequestUtil.getParameterIgnoreCase(stringTable[25], req);
		if (DataspaceUtil.isEmptyString(itemPath)) {
			adminReq.addMessage(stringTable[27]);
		}

		if (adminReq.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), errorPage);
			return;
		}

		DataspaceManager manager = SiteManager.getInstance().getDataspaceManager();

		// The item is looked up only for the provider check. When the path is unknown, the check
		// is skipped and unregisterItem still runs with the path.
		DataItem item = manager.findItemByPath(itemPath);

		if ((item != null) && (item.getProvider() != null) && (item.getProvider().equalsIgnoreCase(stringTable[30])) && (!adminReq.isLoggedInAdmin())) {
			AdminMacros.throwUnauthorizedForResourceException(stringTable[45]);
		}

		DataItemUnregisterResult result = null;
		try {
			result = manager.unregisterItem(itemPath);
		} catch (Exception e) {
			adminReq.addMessage(stringTable[44]);
			adminReq.addMessage(e.getMessage());
			Dataspace.logger().log(Level.SEVERE,
					AdminRestLogCode.ERROR_UNREGISTERING_DATASPACE_ITEM.params(itemPath),
					new String[] { e.getMessage() });
			AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), errorPage);
			return;
		}

		// JSON gets the result object whatever its value. HTML shows a message for non-success and
		// forwards to the page at stringTable[41] on success.
		if ((respFormat == ResponseFormat.JSON) || (respFormat == ResponseFormat.PJSON)) {
			req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, result.toJson());
		} else if (DataItemUnregisterResult.SUCCESS != result) {
			adminReq.addMessage(stringTable[42] + result + "");
			getServletContext().getRequestDispatcher(errorPage).forward(req, res);
		} else {
			getServletContext().getRequestDispatcher(stringTable[41]).forward(req, res);
		}
	}


	private void validateItem(AdminRequest adminReq, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String errorPage = stringTable[12];

		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), errorPage, null)) {
			return;
		}
		try
		{
			String itemJsonString = RequestUtil.getRequiredParameterIgnoreCase(stringTable[24], req);
			// A true return means messages were already sent, so the handler stops.
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), errorPage)) {
				return;
			}
			// parseItem reports empty or malformed JSON as messages and returns null in those
			// cases.
			DataItem item = parseItem(adminReq, itemJsonString);
			if (adminReq.hasMessages()) {
				AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), errorPage);
				return;
			}
			boolean allItemsValid = true;
			Map<String, List<DataItemValidationResult>> results = new HashMap<>();
			SiteManager sm = SiteManager.getInstance();
			DataspaceManager manager = sm.getDataspaceManager();
			// Validates the item on every server machine. With no machines the loop never runs,
			// and the request counts as all valid.
			for (ServerMachine machine : sm.getServerMachineManager().getAllServerMachines()) {
				DataItemValidationResult valResult = manager.validateItem(item, machine);
				if (!valResult.isValid()) {
					allItemsValid = false;
				}
				// Each machine's single result is wrapped in a one-element list, so the map has
				// the same shape as in validateAllItems and feeds the same JSON conversion.
				List<DataItemValidationResult> machineResult = new ArrayList<>();
				machineResult.add(valResult);
				results.put(machine.getMachineName(), machineResult);
			}
			if (allItemsValid) {
				if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
					AdminMacros.redirectToParent(req, res);
					return;
				}
				AdminMacros.setJSONResponseSuccess(null, req);
			} else {
				if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
					req.setAttribute(RequestScopeAttributes.DATA_VALIDATION_RESULTS, results);
					getServletContext().getRequestDispatcher(errorPage).forward(req, res);
					return;
				}
				JSONArray jsonValidations = new JSONArray();
				// HashMap iteration order is unspecified, so the order of machines in the JSON
				// array is not fixed.
				for (String key : results.keySet()) {
					jsonValidations.put(DataItemValidationResult.convertToJSON(results.get(key), key));
				}
				JSONObject pack = new JSONObject();
				pack.put(stringTable[11], jsonValidations);
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, pack);
			}
		}
		catch (AdminException e)
		{
			// An AdminException from any step becomes a message on this handler's page; other
			// exceptions propagate to service.
			adminReq.addMessage(e.getMessage());
			AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), errorPage);
		}
	}


	private void validateAllItems(AdminRequest adminReq, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String errorPage = stringTable[10];

		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), errorPage, null)) {
			return;
		}
		try
		{
			boolean allItemsValid = true;
			Map<String, List<DataItemValidationResult>> results = new HashMap<>();
			SiteManager sm = SiteManager.getInstance();
			DataspaceManager manager = sm.getDataspaceManager();
			for (ServerMachine machine : sm.getServerMachineManager().getAllServerMachines()) {
				List<DataItemValidationResult> machineResult = manager.validateAllItems(machine);
				// Once one invalid result is seen, later machines are no longer scanned, but their
				// lists are still stored. For example, with machines A and B, an invalid entry on
				// A clears the flag, and B's list is kept without being checked.
				if (allItemsValid) {
					for (DataItemValidationResult result : machineResult) {
						if (!result.isValid()) {
							allItemsValid = false;
							break;
						}
					}
				}
				results.put(machine.getMachineName(), machineResult);
			}
			// Also true when there are no machines, since the flag starts true.
			if (allItemsValid) {
				if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
					AdminMacros.redirectToParent(req, res);
					return;
				}
				AdminMacros.setJSONResponseSuccess(null, req);
			} else {
				if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
					req.setAttribute(RequestScopeAttributes.DATA_VALIDATION_RESULTS, results);
					getServletContext().getRequestDispatcher(stringTable[12]).forward(req, res);
					return;
				}
				JSONArray jsonValidations = new JSONArray();
				for (String key : results.keySet()) {
					jsonValidations.put(DataItemValidationResult.convertToJSON(results.get(key), key));
				}
				JSONObject pack = new JSONObject();
				pack.put(stringTable[11], jsonValidations);
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, pack);
			}
		}
		catch (AdminException e)
		{
			adminReq.addMessage(e.getMessage());
			AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), errorPage);
		}
	}

	private void listRootItems(AdminRequest adminReq, HttpServletRequest req, HttpServletResponse res) throws Exception {
		ResponseFormat respFormat = adminReq.getResponseFormat();
		DataspaceManager man = SiteManager.getInstance().getDataspaceManager();
		// JSON formats get the manager's prebuilt root-items JSON; other formats get the raw root
		// items forwarded to the page at stringTable[28].
		if ((respFormat == ResponseFormat.JSON) || (respFormat == ResponseFormat.PJSON)) {
			req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, man.toRootItemsJson());
		} else {
			req.setAttribute(RequestScopeAttributes.ROOT_ITEMS, man.getRootItems());
			getServletContext().getRequestDispatcher(stringTable[28]).forward(req, res);
		}
	}

	private void forwardToIndex(AdminRequest adminReq, HttpServletRequest req, HttpServletResponse res) throws Exception {
		getServletContext().getRequestDispatcher(stringTable[40]).forward(req, res);
	}

	/**
	 * Returns null after adding a message when the text is empty, fails to parse, or fromJson
	 * throws. Callers detect failure through adminReq.hasMessages rather than through the null.
	 */
	private DataItem parseItem(AdminRequest adminReq, String itemJsonString) throws Exception {
		JSONObject itemJson = null;
		DataItem item = null;
		try {
			if (DataspaceUtil.isEmptyString(itemJsonString)) {
				adminReq.addMessage(stringTable[39]);
				return item;
			}
			try {
				itemJson = new JSONObject(itemJsonString);
			} catch (Exception e) {
				adminReq.addMessage(stringTable[34]);
				return item;
			}
			if (null == itemJson)
				return item;
			try {
				item = DataItem.fromJson(itemJson);
			} catch (Exception e) {
				adminReq.addMessage(e.getMessage());
			}
		} catch (Exception e) {
			// Any other exception raised in these steps yields null with no message added.
			return null;
		}
		return item;
	}

	// First decoding step: a single-character string has its character XOR-ed with a fixed key.
	private static char[] xorChars(String str) {
		// toCharArray returns a new array, so editing it leaves the argument string unchanged.
		// Strings of two or more characters come back unmodified.
		char[] chars = str.toCharArray();
		char[] previousResult = chars;
		if (previousResult.length < 2) {
			char[] buferResult = chars;
			if (previousResult.length == 0)
				return buferResult;
			// The char literal '[' is the value 91.
			buferResult[0] = (char) (buferResult[0] ^ '[');
			return buferResult;
		}
		return chars;
	}

	// Second decoding step: XOR-s every character with a key that cycles over five values.
	private static String decodeChars(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key is chosen by position modulo 5. For example, index 7 gives 7 % 5 = 2 and key
			// 118, and index 5 wraps back to key 80.
			switch (i % 5) {
				case 0:
					key = 80;
					break;
				case 1:
					key = 39;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 91;
					break;
			}
			// XOR is its own inverse, so applying the same key sequence twice restores the input
			// characters.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
}
