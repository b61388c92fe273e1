/*
 * Serves one data item of the admin dataspace and the machines listed inside it, routing on the
 * URI tokens that remain after the item's path. The item comes from the DATA_STORE_ITEM request
 * attribute, and service consumes the tokens with remove(0). With no token left it shows the item.
 * The first token can select an edit of the item or the machines subresource, and
 * handleMachineRequest then consumes further tokens to list machines, show one, or run an
 * operation on it. Each operation checks for an admin, passes a POST-only gate, calls
 * ArcGISDataStore, and then either forwards with the recorded messages, redirects (HTML) or sets a
 * JSON success. Results travel through request attributes, and DataspaceUtil.flowFlag decides
 * whether work continues after a forward or redirect.
 */
package com.esri.arcgis.discovery.admin.rest.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.Dataspace;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.util.ArcGISDataStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataItemServlet extends HttpServlet {
	
	/**
	 * Each servlet instance builds its own admin logger from the default log home, etc and stats
	 * directories, and the machine operations use it for warnings.
	 */
	private Logger logger = LoggerFactory.getAdminLogger(
			PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());

	/**
	 * Holds the 29 labels that the handlers index throughout: parameter names, URI tokens, JSON
	 * keys and view paths. The static block fills it once and it never changes afterwards.
	 */
	private static final String[] strings;

	// decodes the string table with a rotating XOR key
	static {
		// The slots are filled in a fixed order. The state starts at -1, so the default branch
		// writes slot 0 and moves to state 0. Each case k then writes slot k+1 and moves to state
		// k+1, until case 27 writes slot 28 and publishes the whole table to strings.
		String[] table = new String[29];
		String[] target = table;
		int index = 0;
		String encoded = "";
		int state = -1;
outer:	while (true) {
			int current = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int decodeDone;
			if (length <= 1) {
				decodeDone = 0;
			} else {
				decodeDone = 1;
			}
			while (true) {
				if (decodeDone == 0) {
					char[] work = buffer;
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						// The key depends only on the position modulo 5, so characters at
						// positions 0, 5 and 10 are combined with the same key.
						switch (pos % 5) {
						case 0:
							key = 103; break;
						case 1:
							key = 121; break;
						case 2:
							key = 69; break;
						case 3:
							key = 54; break;
						default:
							key = 4; break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						if (limit != 0)
							break;
						work = buffer;
						at = limit;
					}
					decodeDone = 1;
					continue;
				}
				if (limit <= pos) {
					// Interning makes each decoded label the canonical String instance, so equal
					// labels share one object.
					String value = new String(buffer).intern();
					switch (current) {
					case 0: target[index] = value; target = table; index = 2; encoded = ""; state = 1; continue outer;
					case 1: target[index] = value; target = table; index = 3; encoded = ""; state = 2; continue outer;
					case 2: target[index] = value; target = table; index = 4; encoded = ""; state = 3; continue outer;
					case 3: target[index] = value; target = table; index = 5; encoded = ""; state = 4; continue outer;
					case 4: target[index] = value; target = table; index = 6; encoded = ""; state = 5; continue outer;
					case 5: target[index] = value; target = table; index = 7; encoded = ""; state = 6; continue outer;
					case 6: target[index] = value; target = table; index = 8; encoded = ""; state = 7; continue outer;
					case 7: target[index] = value; target = table; index = 9; encoded = ""; state = 8; continue outer;
					case 8: target[index] = value; target = table; index = 10; encoded = ""; state = 9; continue outer;
					case 9: target[index] = value; target = table; index = 11; encoded = ""; state = 10; continue outer;
					case 10: target[index] = value; target = table; index = 12; encoded = ""; state = 11; continue outer;
					case 11: target[index] = value; target = table; index = 13; encoded = ""; state = 12; continue outer;
					case 12: target[index] = value; target = table; index = 14; encoded = ""; state = 13; continue outer;
					case 13: target[index] = value; target = table; index = 15; encoded = ""; state = 14; continue outer;
					case 14: target[index] = value; target = table; index = 16; encoded = ""; state = 15; continue outer;
					case 15: target[index] = value; target = table; index = 17; encoded = ""; state = 16; continue outer;
					case 16: target[index] = value; target = table; index = 18; encoded = ""; state = 17; continue outer;
					case 17: target[index] = value; target = table; index = 19; encoded = ""; state = 18; continue outer;
					case 18: target[index] = value; target = table; index = 20; encoded = ""; state = 19; continue outer;
					case 19: target[index] = value; target = table; index = 21; encoded = ""; state = 20; continue outer;
					case 20: target[index] = value; target = table; index = 22; encoded = ""; state = 21; continue outer;
					case 21: target[index] = value; target = table; index = 23; encoded = ""; state = 22; continue outer;
					case 22: target[index] = value; target = table; index = 24; encoded = ""; state = 23; continue outer;
					case 23: target[index] = value; target = table; index = 25; encoded = ""; state = 24; continue outer;
					case 24: target[index] = value; target = table; index = 26; encoded = ""; state = 25; continue outer;
					case 25: target[index] = value; target = table; index = 27; encoded = ""; state = 26; continue outer;
					case 26: target[index] = value; target = table; index = 28; encoded = ""; state = 27; continue outer;
					case 27: target[index] = value; strings = table; break outer;
					default: target[index] = value; target = table; index = 1; encoded = ""; state = 0; continue outer;
					}
				}
				decodeDone = 0;
			}
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// The flag is read once, so every branch in this call sees the same value even if the
		// static field changes while the request runs.
		boolean flowFlag = DataspaceUtil.flowFlag;
		DataItem item;
		try {
			AdminRequest adminReq = RequestUtil.getAdminRequest(req);
			// The item is cast and dereferenced with no null check, so this attribute must already
			// hold a DataItem when the request reaches this servlet.
			item = (DataItem) req.getAttribute(RequestScopeAttributes.DATA_STORE_ITEM);
			// An empty token list means the URL ends at the item itself. Any remaining tokens name
			// a subresource and are consumed in order by remove(0).
			if (adminReq.getURITokens().size() == 0) {

				// optionally decrypt the item's credentials
				String acceptCreds = RequestUtil.getParameterIgnoreCase(strings[8], req);
				// Boolean.parseBoolean treats only "true", in any case, as true, so any other
				// value leaves the stored credentials untouched.
				if (acceptCreds != null && Boolean.parseBoolean(acceptCreds)) {
					// decryption is only allowed over the expected scheme
					if (req.getScheme().equalsIgnoreCase(strings[5])) {
						// The decrypted copy replaces item for the rest of this request, so both
						// the HTML view and the JSON built from item.toJson() carry the decrypted
						// credentials.
						item = SiteManager.getInstance().getDataspaceManager()
								.decryptCredentials(item);
					} else {
						// A request that asks for decryption over any other scheme is rejected
						// outright rather than being answered without credentials.
						throw new AdminException(
								AdminRestLogCode.BAD_REQUEST);
					}
				}

				// view properties of datastore item
				if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
					List<DataItem> items = new ArrayList<DataItem>();
					// The children are collected under the item's own path into a fresh list and
					// attached to the item, so the forwarded view can render them.
					SiteManager.getInstance().getDataspaceManager()
							.getAllItems(item.getPath(), null, items);
					item.setChildren(items);
					getServletContext().getRequestDispatcher(
							strings[7]).forward(req, resp);
					// When the flag is false, the forward completes the request. When it is true,
					// the debug toggle is flipped and the JSON attribute below is still set after
					// the forward.
					if (!flowFlag) {
						return;
					}
					AdminRequest.debugToggle = !AdminRequest.debugToggle;
				}
			} else {
				// Removing the token here means handleMachineRequest and editDataItem see only the
				// tokens that follow it.
				String name = adminReq.getURITokens().remove(0);
				if (name.equalsIgnoreCase(strings[4])) {
					// editDataItem and handleMachineRequest each build their own response, so
					// service returns before setting the item's JSON.
					editDataItem(item, adminReq, req, resp);
					return;
				} else if (name.equalsIgnoreCase(strings[6])) {
					handleMachineRequest(adminReq, req, resp);
					return;
				} else {
					AdminMacros.throwResourceNotFoundException(name);
				}
			}
			// Reached only for a view of the item itself: the item's JSON, which may include
			// decrypted credentials, becomes the response attribute.
			req.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
					item.toJson());
		} catch (Exception e) {
			// Every failure, including not-found and bad-request admin exceptions, leaves this
			// method wrapped in a ServletException.
			throw new ServletException(e);
		}
	}

	private void handleMachineRequest(final AdminRequest adminReq,
			final HttpServletRequest req, final HttpServletResponse resp) throws Exception {

        // only items of the expected provider have machines
        DataItem item = (DataItem) req.getAttribute(RequestScopeAttributes.DATA_STORE_ITEM);
        // Items whose provider is null or does not match strings[18] report the machines
        // subresource as not found, rather than as an empty list.
        if (item.getProvider() == null || !item.getProvider().equalsIgnoreCase(strings[18])) {
            throw new ResourceNotFoundException(strings[6]);
        }

        if (adminReq.getURITokens().size() == 0) {

            if (adminReq.getResponseFormat() == ResponseFormat.HTML) {

                // render HTML response
                getServletContext().getRequestDispatcher(
                        strings[27]).forward(req, resp);
                return;

            } else {

                // When the item's info has no machines array, an empty one is used, so the JSON
                // reply always carries the machines key.
                JSONArray machines = item.getInfo()
                        .optJSONArray(strings[6]);
                if (machines == null) {
                    machines = new JSONArray();
                }
                JSONObject json = new JSONObject();
                json.put(strings[6], machines);
                req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                return;
            }

        } else {

            final String machine = adminReq.getURITokens().remove(0);
            JSONArray machines = item.getInfo().optJSONArray(strings[6]);
            JSONObject data = null;
            // A null machines array skips the loop. data is reset after each miss, so it is
            // non-null after the loop only when an entry's strings[26] field matches the machine
            // token, ignoring case.
            for (int i = 0; machines != null && i < machines.length(); i++) {
                data = machines.getJSONObject(i);
                if (data.getString(strings[26]).equalsIgnoreCase(machine)) {
                    break;
                }
                data = null;
            }
            // For example, a request for a machine absent from a two-entry list ends with data
            // null and fails here as not found.
            if (data == null) {
                throw new ResourceNotFoundException(strings[6]);
            }
            if (adminReq.getURITokens().size() == 0) {

                if (adminReq.getResponseFormat() == ResponseFormat.HTML) {

                    // get info on machine
                    req.setAttribute(RequestScopeAttributes.MACHINE, data);

                    // render HTML response
                    getServletContext().getRequestDispatcher(
                            strings[25]).forward(req, resp);
                    return;

                } else {

                    // write json
                    req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, data);
                    return;
                }

            } else {

                // The third token picks the operation. start, stop and validate receive only the
                // machine name, while remove and make-primary also get the entry so they can
                // inspect its role.
                String event = adminReq.getURITokens().remove(0);
                if (event.equalsIgnoreCase(strings[11])) {
                    startMachine(machine, item, adminReq, req, resp);
                    return;

                } else if (event.equalsIgnoreCase(strings[24])) {
                    stopMachine(machine, item, adminReq, req, resp);
                    return;

                } else if (event.equalsIgnoreCase(strings[2])) {
                    removeMachine(machine, data, item, adminReq, req, resp);
                    return;

                } else if (event.equalsIgnoreCase(strings[9])) {
                    makePrimary(machine, data, item, adminReq, req, resp);
                    return;

                } else if (event.equalsIgnoreCase(strings[22])) {
                    validateMachine(machine, item, adminReq, req, resp);
                    return;

                } else {
                    throw new ResourceNotFoundException(event);
                }
            }
		}
	}

	/**
	 * Validation is the only operation that returns a result body: the JSON from
	 * ArcGISDataStore.validateMachine. Unlike the other operations, it does not check for earlier
	 * messages after succeeding.
	 */
	private void validateMachine(String machine, DataItem parent,
			AdminRequest adminReq, HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// HTML or json
		ResponseFormat format = adminReq.getResponseFormat();

		// check if request is allowed
		if (!adminReq.isLoggedInAdmin()) {
			// A non-admin is told the operation does not exist rather than that access is denied.
			AdminMacros.throwResourceNotFoundException(strings[22]);
		}

		// allow only POST
		if (!AdminMacros.postOnlyOperation(req, resp,
				getServletContext(), strings[23], null)) {
			return;
		}
		JSONObject validateItem;
		try {
			validateItem = new ArcGISDataStore(parent).validateMachine(machine);
		} catch (Exception e) {
			// On failure, the exception text is recorded as a message, the failure is logged, and
			// the messages are sent back through the validate view, so no exception reaches
			// service.
			adminReq.addMessage(e.getMessage());
			logger.log(Level.WARNING,
					AgsadminLogCode.FAILED_TO_VALIDATE_DS_MACHINE
							.params(machine, e.getLocalizedMessage()));
			AdminMacros.sendMessagesIfNotEmpty(req, resp,
					getServletContext(), strings[23]);
			return;
		}

		// respond with correct format
		if (format == ResponseFormat.HTML) {
			req.setAttribute(
					RequestScopeAttributes.DATA_STORE_VALIDATE_ITEM,
					validateItem);
			getServletContext().getRequestDispatcher(
					strings[23]).forward(req, resp);
		} else {
			// The validation result goes into the JSON success reply instead of being forwarded to
			// a view.
			AdminMacros.sendJSONResponseSuccess(validateItem, req);
		}
	}

	private void startMachine(String machine, DataItem parent,
			AdminRequest adminReq, HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// HTML or json
		ResponseFormat format = adminReq.getResponseFormat();

		// check if request is allowed
		if (!adminReq.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(strings[11]);
		}

		// allow only POST
		if (!AdminMacros.postOnlyOperation(req, resp,
				getServletContext(), strings[12], null)) {
			return;
		}
		try {
			new ArcGISDataStore(parent).startMachine(machine);
		} catch (Exception e) {
			adminReq.addMessage(e.getMessage());
			logger.log(Level.WARNING,
					AgsadminLogCode.FAILED_TO_START_DS_MACHINE.params(
							machine, e.getLocalizedMessage()));
			AdminMacros.sendMessagesIfNotEmpty(req, resp,
					getServletContext(), strings[12]);
			return;
		}

		// respond: redirect for HTML
		if (adminReq.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(req, resp,
					getServletContext(), strings[12]);
			return;
		}
		if (format == ResponseFormat.HTML) {
			// HTML clients are redirected back to the parent item's page. With flowFlag false, the
			// redirect is the whole reply. Otherwise the JSON success is also set.
			resp.sendRedirect(DataspaceUtil.itemUrl(req, parent.getPath()));
			if (!DataspaceUtil.flowFlag) {
				return;
			}
		}
		AdminMacros.setJSONResponseSuccess(null, req);
	}

	private void stopMachine(String machine, DataItem parent,
			AdminRequest adminReq, HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// HTML or json
		ResponseFormat format = adminReq.getResponseFormat();

		// check if request is allowed
		if (!adminReq.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(strings[24]);
		}

		// allow only POST
		if (!AdminMacros.postOnlyOperation(req, resp,
				getServletContext(), strings[28], null)) {
			return;
		}
		try {
			// This follows the same sequence as startMachine: admin check, POST gate, call,
			// message on failure, then redirect or JSON success, with strings[28] as the view.
			new ArcGISDataStore(parent).stopMachine(machine);
		} catch (Exception e) {
			adminReq.addMessage(e.getMessage());
			logger.log(Level.WARNING,
					AgsadminLogCode.FAILED_TO_STOP_DS_MACHINE.params(
							machine, e.getLocalizedMessage()));
			AdminMacros.sendMessagesIfNotEmpty(req, resp,
					getServletContext(), strings[28]);
			return;
		}

		// respond: redirect for HTML
		if (adminReq.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(req, resp,
					getServletContext(), strings[28]);
			return;
		}
		if (format == ResponseFormat.HTML) {
			resp.sendRedirect(DataspaceUtil.itemUrl(req, parent.getPath()));
			if (!DataspaceUtil.flowFlag) {
				return;
			}
		}
		AdminMacros.setJSONResponseSuccess(null, req);
	}

	private void removeMachine(String machine, JSONObject data,
			DataItem parent, AdminRequest adminReq, HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// HTML or json
		ResponseFormat format = adminReq.getResponseFormat();

		// check if request is allowed
		if (!adminReq.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(strings[2]);
		}

		// allow only POST
		if (!AdminMacros.postOnlyOperation(req, resp,
				getServletContext(), strings[3], null)) {
			return;
		}
		try {

			// disallow
			String role = data.optString(strings[0]);
			if (role != null && role.equalsIgnoreCase(strings[1])) {
				throw new Exception(
						AgsadminLogCode.CANNOT_REMOVE_DS_MACHINE_THAT_IS_PRIMARY
								.message());
			}
			// Only reached when the role differs from strings[1] or is empty.
			new ArcGISDataStore(parent).removeMachine(machine);
		} catch (Exception e) {
			adminReq.addMessage(e.getMessage());
			logger.log(Level.WARNING,
					AgsadminLogCode.FAILED_TO_START_DS_MACHINE.params(
							machine, e.getLocalizedMessage()));
			AdminMacros.sendMessagesIfNotEmpty(req, resp,
					getServletContext(), strings[3]);
			return;
		}

		// respond: redirect for HTML
		if (adminReq.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(req, resp,
					getServletContext(), strings[3]);
			return;
		}
		if (format == ResponseFormat.HTML) {
			resp.sendRedirect(DataspaceUtil.itemUrl(req, parent.getPath()));
			if (!DataspaceUtil.flowFlag) {
				return;
			}
		}
		AdminMacros.setJSONResponseSuccess(null, req);
	}

	private void makePrimary(String machine, JSONObject data, DataItem parent,
			AdminRequest adminReq, HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// HTML or json
		ResponseFormat format = adminReq.getResponseFormat();

		// check if request is allowed
		if (!adminReq.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(strings[9]);
		}

		// allow only POST
		if (!AdminMacros.postOnlyOperation(req, resp,
				getServletContext(), strings[10], null)) {
			return;
		}
		try {
			// When the machine's role already equals strings[1], ArcGISDataStore is not called,
			// and the request still ends in success.
			String role = data.optString(strings[0]);
			if (role != null && !role.equalsIgnoreCase(strings[1])) {
				new ArcGISDataStore(parent).makePrimary(machine);
			}
		} catch (Exception e) {
			adminReq.addMessage(e.getMessage());
			logger.log(Level.WARNING,
					AgsadminLogCode.FAILED_TO_MAKE_PRIMARY_DS_MACHINE.params(
							machine, e.getLocalizedMessage()));
			AdminMacros.sendMessagesIfNotEmpty(req, resp,
					getServletContext(), strings[10]);
			return;
		}

		// respond: redirect for HTML
		if (adminReq.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(req, resp,
					getServletContext(), strings[10]);
			return;
		}
		if (format == ResponseFormat.HTML) {
			resp.sendRedirect(DataspaceUtil.itemUrl(req, parent.getPath()));
			if (!DataspaceUtil.flowFlag) {
				return;
			}
		}
		AdminMacros.setJSONResponseSuccess(null, req);
	}

	private void editDataItem(final DataItem item,
			final AdminRequest adminReq, final HttpServletRequest req,
			final HttpServletResponse resp) throws Exception {

		// The flag is read once, so the redirect branch and the trailing message see the same
		// value.
		boolean flowFlag = DataspaceUtil.flowFlag;

		// HTML or json
		ResponseFormat format = adminReq.getResponseFormat();

		// check if allowed
		if (item.getProvider() != null
				&& item.getProvider().equalsIgnoreCase(strings[18])) {
			if (!adminReq.isLoggedInAdmin()) {
				AdminMacros.throwResourceNotFoundException(strings[4]);
			}
		}

		// allow only POST
		if (!AdminMacros.postOnlyOperation(req, resp,
				getServletContext(), strings[19], null)) {
			return;
		}

		// process param: encoded JSON
		String encodedJSON = RequestUtil.getParameterIgnoreCase(strings[14],
				req);
		// An empty parameter records the strings[16] message and returns. Nothing in this method
		// sends that message, and service returns right after.
		if (DataspaceUtil.isEmptyString(encodedJSON)) {
			adminReq.addMessage(strings[16]);
			return;
		}

		// decode JSON string into JSONObject
		JSONObject json = null;
		try {
			// A parse failure records a message and logs it, but execution continues with json
			// null. The edit is then skipped, and the message check below sends the reply.
			json = new JSONObject(encodedJSON);
		} catch (Exception e) {
			adminReq.addMessage(strings[21]);
			Dataspace.logger().log(Level.WARNING,
					AdminRestLogCode.PARAMETER_INVALID.params(strings[14]));
		}

		// edit item
		DataspaceManager dm = SiteManager.getInstance().getDataspaceManager();
		DataItem dataItem = null;
		if (json != null) {
			try {
				// The replacement item is built entirely from the posted JSON, so its path must be
				// compared with the item named by the URL.
				dataItem = DataItem.fromJson(json);
				// only the item of the request's URL, whose access was checked above, is edited
				if (!dataItem.getPath().equalsIgnoreCase(item.getPath())) {
					throw new AdminException(AdminRestLogCode.PARAMETER_INVALID.params(strings[14]));
				}
				// Reached only after the path matches, so the edit applies to the item whose
				// access was checked above.
				dm.editItem(dataItem);
			} catch (Exception e) {
				// Two messages are recorded: the generic strings[20] text and the exception's own
				// text. The raw posted JSON goes into the severe log entry along with the
				// exception.
				adminReq.addMessage(strings[20]);
				adminReq.addMessage(e.getMessage());
				Dataspace.logger().log(Level.SEVERE,
						AdminRestLogCode.ERROR_REGISTERING_DATASPACE_ITEM
								.params(encodedJSON), e);
				AdminMacros.sendMessagesIfNotEmpty(req, resp,
						getServletContext(), strings[19]);
				return;
			}
		}

		// respond: redirect for HTML
		if (adminReq.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(req, resp,
					getServletContext(), strings[19]);
			return;
		}
		if (format == ResponseFormat.HTML) {
			// dataItem is non-null here, because a null json always leaves a message and returns
			// at the check above.
			resp.sendRedirect(DataspaceUtil.itemUrl(req, dataItem.getPath()));
			if (!flowFlag) {
				return;
			}
		}
		// The success object is built after any redirect, so with flowFlag true an HTML request
		// also gets this JSON attribute.
		JSONObject jsonObj = AdminMacros.createJSONSuccessObject(null);

		// for the matching provider over the expected scheme, include the site key and encrypted password
		if (dataItem.getProvider() != null
				&& dataItem.getProvider().equalsIgnoreCase(
						strings[18])) {
			// The site key and the password processed by KeyUtil.encryptKey are added only when
			// the provider matches strings[18] and the request came over the strings[15] scheme.
			if (req.getScheme().equalsIgnoreCase(strings[15])) {
				jsonObj.put(strings[13], dm.getConfigStore()
						.getSiteKey());
				jsonObj.put(strings[17], KeyUtil.encryptKey(
						dm.getConfigStore().getSitePassword(), true));
			}
		}
		req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObj);
		if (!flowFlag) {
			return;
		}
		// When flowFlag is true, the strings[16] message is also recorded after the JSON response
		// has been set.
		adminReq.addMessage(strings[16]);
	}
}
