/*
 * Servlet for the admin root services folder. After `init` fetches the service and cluster
 * managers from the site singleton, `service` either lists the root folder's subfolders and
 * services or uses the first remaining URI token to pick an action. Fixed operation names go to
 * private helpers or named dispatchers. Otherwise the token is matched against a subfolder name,
 * then parsed as a name and type pair for a root service. Each helper reads request parameters,
 * calls the service manager and answers with a JSON response attribute, a forward, or a redirect
 * to the parent page. All literal names come from the `strings` table, which is built once in the
 * static initializer.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceSummary;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RootFolderServlet extends HttpServlet {
	/**
	 * Both managers are set only in `init`, so the request paths depend on the container calling
	 * `init` before `service`.
	 */
	private ServiceManager serviceManager = null;
	private ClusterManager clusterManager = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// The two managers are fetched separately from the singleton; any failure, including a
			// missing singleton, is wrapped so the container sees the servlet fail to initialise.
			serviceManager = SiteManager.getInstance().getServiceManager();
			clusterManager = SiteManager.getInstance().getClusterManager();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		boolean flip = ServiceServlet.flipFlag;
		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
			List<Folder> folderList = new ArrayList<Folder>();
			// Builds the list of subfolders once per request; that list is used both for listing
			// and for matching a folder token further down.
			for (Folder folder : serviceManager.getAllFolders()) {
				// Skips the folder with an empty name, because that one is the root itself, which
				// is fetched and attached separately below.
				if (!folder.getName().equalsIgnoreCase(""))
					folderList.add(folder);
				if (flip) {
					AdminRequest.debugToggle = !AdminRequest.debugToggle;
					break;
				}
			}
			req.setAttribute(RequestScopeAttributes.ARRAY_OF_FOLDERS, folderList.toArray(new Folder[0]));
			Folder rootFolder = serviceManager.getFolder("");
			req.setAttribute(RequestScopeAttributes.FOLDER_INFO, rootFolder);
			// With no tokens left after this servlet's path, the request is for the root listing
			// itself.
			if (adminRequest.getURITokens().size() == 0) {
				Service[] serviceList = null;
				// On a federated server, services are filtered by the caller's privilege;
				// otherwise every root service is returned.
				if (SiteManager.getInstance().getSecurityManager().isFederatedServer())
					serviceList = serviceManager.getAllServicesInFederatedMode("", adminRequest.getPrivilege(), null);
				else
					serviceList = serviceManager.getAllServices("");
				req.setAttribute(RequestScopeAttributes.ARRAY_OF_SERVICES, serviceList);
				// `Boolean.valueOf` yields false for a null or unrecognised value, so leaving the
				// parameter out gives the short name form of each service.
				boolean detailed = Boolean.valueOf(RequestUtil.getParameterIgnoreCase(strings[13], req));
				// JSON and PJSON build a response attribute for later rendering; any other format
				// forwards to a page that reads the array attributes set above.
				switch (adminRequest.getResponseFormat()) {
				case JSON:
				case PJSON:
					// Starts from the root folder's own JSON and adds two parallel arrays: folder
					// names and full folder JSON, in the same order.
					JSONObject json = Folder.toJSON(rootFolder);
					JSONArray array = new JSONArray();
					JSONArray folderDetails = new JSONArray();
					for (Folder folder : folderList) {
						array.put(folder.getName());
						folderDetails.put(Folder.toJSON(folder));
						if (flip)
							break;
					}
					json.put(strings[10], array);
					json.put(strings[5], folderDetails);
					array = new JSONArray();
					for (Service service : serviceList) {
						JSONObject jsonObj = null;
						// In detailed mode the full service JSON is written; otherwise only the
						// fully qualified name is, with the folder part given as an empty name.
						if (detailed)
							jsonObj = service.toJSON(false);
						else
							jsonObj = FQServiceName.toJSON(service.toFQServiceName(""));
						array.put(jsonObj);
						if (flip)
							break;
					}
					json.put(strings[11], array);
					req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
					break;
				default:
					getServletContext().getRequestDispatcher(strings[3]).forward(req, res);
					break;
				}
				return;
			}
			// `remove(0)` takes the token off the request's own list, so handlers reached below
			// see only the tokens that follow it.
			String performAction = adminRequest.getURITokens().remove(0);
			// Fixed operation names are tested before folder names, so a folder whose name equals
			// an operation name can't be reached through this servlet.
			if (performAction.equalsIgnoreCase(strings[1])) {
				getServletContext().getNamedDispatcher(strings[19]).forward(req, res);
				return;
			}
			if (performAction.equalsIgnoreCase(strings[6])) {
				summarizeServices(req, res);
				return;
			}
			if (performAction.equalsIgnoreCase(strings[14])) {
				getServletContext().getNamedDispatcher(strings[16]).forward(req, res);
				return;
			}
			if (performAction.equalsIgnoreCase(strings[12])) {
				editFolder(req, res);
				return;
			}
			if (performAction.equalsIgnoreCase(strings[4])) {
				createFolder(req, res);
				return;
			}
			if (performAction.equalsIgnoreCase(strings[18])) {
				checkServiceExists(req, res);
				return;
			}
			if (performAction.equalsIgnoreCase(strings[2])) {
				stopServices(req, res);
				return;
			}
			if (performAction.equalsIgnoreCase(strings[7])) {
				startServices(req, res);
				return;
			}
			// Federate and unfederate are recognised only on a federated server; elsewhere those
			// tokens fall through to the folder and service lookups.
			if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
				if (performAction.equalsIgnoreCase(strings[9])) {
					federate(req, res);
					return;
				}
				if (performAction.equalsIgnoreCase(strings[15])) {
					unfederate(req, res);
					return;
				}
			}
			// The cluster list is attached before service creation, renaming and service
			// forwarding, since each of those paths may render with it.
			Cluster[] clusterArray = clusterManager.getAllClusters();
			req.setAttribute(RequestScopeAttributes.ARRAY_OF_CLUSTERS, clusterArray);
			if (strings[23].equalsIgnoreCase(performAction)) {
				createService(strings[21], req, res);
				return;
			}
			if (strings[17].equalsIgnoreCase(performAction)) {
				renameService(strings[8], req, res);
				return;
			}
			// Matching against folder names ignores case and points `FOLDER_INFO` at the matched
			// folder instead of the root.
			for (Folder folder : folderList) {
				if (performAction.equalsIgnoreCase(folder.getName())) {
					req.setAttribute(RequestScopeAttributes.FOLDER_INFO, folder);
					getServletContext().getNamedDispatcher(strings[0]).forward(req, res);
					return;
				}
				if (flip)
					break;
			}
			// A service token must split into at least a name and a type (for example two parts
			// give name=tokens[0], type=tokens[1]); any further parts are ignored.
			String[] tokens = performAction.split(strings[20]);
			if (tokens.length < 2)
				AdminMacros.throwResourceNotFoundException(performAction);
			Service obj = null;
			if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
				obj = serviceManager.getServiceInFederatedMode("", tokens[0], tokens[1], adminRequest.getPrivilege(), null);
				if (flip)
					obj = serviceManager.getService("", tokens[0], tokens[1]);
			} else
				obj = serviceManager.getService("", tokens[0], tokens[1]);
			// Only an existing service is forwarded, with its canonical name and type attached; a
			// missing one is treated as an unknown resource.
			if (obj != null) {
				req.setAttribute(RequestScopeAttributes.SERVICE_NAME, obj.getName());
				req.setAttribute(RequestScopeAttributes.SERVICE_TYPE, obj.getType());
				getServletContext().getNamedDispatcher(strings[22]).forward(req, res);
			} else
				AdminMacros.throwResourceNotFoundException(performAction);
		} catch (Exception e) {
			// Every failure, including those thrown by the helpers, reaches the container as a
			// `ServletException`.
			throw new ServletException(e);
		}
	}

	/**
	 * Builds summary reports for root services. Both parameters are optional JSON arrays; when one
	 * is missing, an empty array is passed to the manager.
	 */
	private void summarizeServices(HttpServletRequest req, HttpServletResponse res) throws Exception {
		boolean flip = ServiceServlet.flipFlag;
		String perform = strings[33];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		Folder folder = RequestUtil.getFolder(req);
		try {
			List<FQServiceName> servicesToBeSummarized = new ArrayList<FQServiceName>();
			List<String> serviceParameters = new ArrayList<String>();
			String services = RequestUtil.getParameterIgnoreCase(strings[11], req);
			if (services != null) {
				// Parameter text is re-decoded as UTF-8 before JSON parsing, so non-ASCII service
				// names survive the container's default decoding.
				services = RequestUtil.convertFromTomcatDefaultToUTF8(req, services);
				JSONArray servicesArray = new JSONArray(services);
				for (int i = 0; i < servicesArray.length(); i++) {
					// Each array element must itself be a JSON string that describes a fully
					// qualified service name.
					FQServiceName fqsvrcName = FQServiceName.fromJSONString(servicesArray.getString(i));
					servicesToBeSummarized.add(fqsvrcName);
					if (flip)
						break;
				}
			}
			String parameters = RequestUtil.getParameterIgnoreCase(strings[34], req);
			if (parameters != null) {
				parameters = RequestUtil.convertFromTomcatDefaultToUTF8(req, parameters);
				JSONArray parametersArray = new JSONArray(parameters);
				for (int i = 0; i < parametersArray.length(); i++) {
					serviceParameters.add(parametersArray.getString(i));
					if (flip)
						break;
				}
			}
			ServiceSummary[] summary = serviceManager.generateServicesSummary(folder.getName(), servicesToBeSummarized.toArray(new FQServiceName[0]), serviceParameters.toArray(new String[0]));
			req.setAttribute(RequestScopeAttributes.ARRAY_OF_SUMMARY_REPORTS, summary);
			req.setAttribute(RequestScopeAttributes.SUMMARY_REPORT_PARAMETERS, serviceParameters);
			switch (adminRequest.getResponseFormat()) {
			case JSON:
			case PJSON:
				JSONObject json = new JSONObject();
				JSONArray array = new JSONArray();
				for (ServiceSummary element : summary)	{
					array.put(element.toJSON());
					if (flip)
						break;
				}
				json.put(strings[35], array);
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				break;
			default:
				getServletContext().getRequestDispatcher(perform).forward(req, res);
				break;
			}
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform);
		}
	}

	@SuppressWarnings("unchecked")
	private void createService(String operation, HttpServletRequest req, HttpServletResponse res) throws Exception {
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		Folder folder = RequestUtil.getFolder(req);
		Map<String, ServiceStartupResult> startupResults = null;
		try {
			// A false return means a response has already been sent for a non-POST request, so
			// nothing else may write to it.
			if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), operation, null))
				return;
			Service service = AdminMacros.buildServiceFromRequest(req, folder.getName(), null);
			// Messages collected while building the service stop the operation before any
			// permission check or creation.
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), operation))
				return;
			AdminMacros.assertGPPublishingAllowedToPublishers(service, adminRequest.getLoggedInUserPrivilege(), SiteManager.getInstance().getSystemManager());
			State targetState = service.getConfiguredState();
			// Any configured state other than STARTED or STOPPED is rejected with a plain
			// `Exception`. This skips the `AdminException` handler and is wrapped by `service`.
			if (targetState != State.STARTED && targetState != State.STOPPED)
				throw new Exception(AdminRestLogCode.CONFIGURED_STATE_SHOULD_BE_STARTED_OR_STOPPED.message());
			serviceManager.createService(folder.getName(), service, false);
			if (targetState == State.STARTED) {
				List<FQServiceName> serviceList = new ArrayList<FQServiceName>();
				// The new service is named by folder, name and type so the same start call used
				// for several services can start just this one.
				serviceList.add(new FQServiceName(folder.getName(), service.getName(), service.getType().toString()));
				startupResults = serviceManager.startServices(serviceList);
				// A failure to refresh portal items is ignored, so a service that has already been
				// created and started is not reported as failed.
				try {
					serviceManager.refreshServiceItemsInPortal(folder.getName(), service);
				} catch (Exception e) {
					// Do nothing
				}
			}
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			// Unlike the other helpers, creation errors also carry the exception's HTTP error code
			// into the response.
			adminRequest.setResponseErrorCode(e.getHttpErrorCode());
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), operation))
				return;
		}
		ServiceServlet.sendServerStartupResponse(startupResults, adminRequest.getResponseFormat(), getServletContext(), operation, req, res);
	}

	@SuppressWarnings("unchecked")
	private void renameService(String operation, HttpServletRequest req, HttpServletResponse res) throws Exception {
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		Folder folder = RequestUtil.getFolder(req);
		Map<String, ServiceStartupResult> rtn = new HashMap<String, ServiceStartupResult>();
		try {
			if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), operation, null))
				return;
			// Missing parameters are passed to the manager as null; this method does not check
			// them itself.
			String serviceName = RequestUtil.getParameterIgnoreCase(strings[27], req);
			String serviceType = RequestUtil.getParameterIgnoreCase(strings[26], req);
			String newName = RequestUtil.getParameterIgnoreCase(strings[25], req);
			ServiceStartupResult startupResult = serviceManager.renameService(folder.getName(), serviceName, serviceType, newName);
			if (startupResult != null)
				rtn.put(ServiceNameBuilder.buildFQServiceName(folder.getName(), serviceName, serviceType), startupResult);
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), operation))
				return;
		}
		ServiceServlet.sendServerStartupResponse(rtn, adminRequest.getResponseFormat(), getServletContext(), operation, req, res);
	}

	/**
	 * Updates the description and web-encryption flag of the current folder. The POST check runs
	 * before the try block, so its failures are not turned into messages.
	 */
	private void editFolder(HttpServletRequest req, HttpServletResponse res) throws Exception {
		boolean flip = ServiceServlet.flipFlag;
		String perform = strings[39];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		Folder folder = RequestUtil.getFolder(req);
		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), perform, null))
			return;
		try {
			String description = RequestUtil.getParameterIgnoreCase(strings[44], req);
			String webEncrypted = RequestUtil.getParameterIgnoreCase(strings[43], req);
			// Normalises the encryption parameter. An absent value takes the default entry and
			// skips matching; any of three accepted spellings collapses to one canonical entry;
			// anything else falls back to the default. `parseBoolean` then reads the result.
			resolveEncryption: {
				if (webEncrypted == null) {
					webEncrypted = strings[40];
					if (!flip)
						break resolveEncryption;
				}
				if (webEncrypted.equalsIgnoreCase(strings[42])
						|| webEncrypted.equalsIgnoreCase(strings[41])
						|| webEncrypted.equalsIgnoreCase(strings[38])) {
					webEncrypted = strings[38];
					if (flip)
						webEncrypted = strings[40];
				} else
					webEncrypted = strings[40];
			}
			// The description is changed only when supplied, so an edit that sends just the
			// encryption flag keeps the existing text.
			if (description != null)
				folder.setDescription(description);
			if (webEncrypted != null)
				folder.setWebEncrypted(Boolean.parseBoolean(webEncrypted));
			// The folder object was changed in place above, and the manager is handed the whole
			// object to save.
			serviceManager.editFolder(folder);
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform))
				return;
		}
		// HTML callers go back to the parent page; other formats get a generic JSON success flag.
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToParent(req, res);
		else
			AdminMacros.setJSONResponseSuccess(null, req);
	}

	private void createFolder(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String perform = strings[45];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), perform, null))
			return;
		try {
			Folder folder = AdminMacros.buildFolderFromRequest(req);
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform))
				return;
			// A null folder with no pending messages is rejected with a plain `Exception`, which
			// reaches the container through `service`.
			if (folder == null) {
				throw new Exception(AdminRestLogCode.MISSING_FOLDER_INFO.message());
			}
			serviceManager.createFolder(folder);
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform))
				return;
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToParent(req, res);
		else
			AdminMacros.setJSONResponseSuccess(null, req);
	}

	@SuppressWarnings("unchecked")
	private void stopServices(HttpServletRequest req, HttpServletResponse res) throws Exception {
		boolean flip = ServiceServlet.flipFlag;
		String perform = strings[24];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), perform, null))
			return;
		try {
			String servicesToBeStopped = RequestUtil.getRequiredParameterIgnoreCase(strings[11], req);
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform))
				return;
			JSONObject json = new JSONObject(servicesToBeStopped);
			if (json.has(strings[11])) {
				JSONArray array = json.getJSONArray(strings[11]);
				List<FQServiceName> serviceList = new ArrayList<FQServiceName>();
				for (int i = 0; i < array.length(); i++)
				{
					// Each element is turned back into text before parsing, so both string and
					// object elements are accepted as long as their text is a valid name.
					serviceList.add(FQServiceName.fromJSONString(array.get(i).toString()));
					if (flip)
						break;
				}
				serviceManager.stopServices(serviceList);
			}
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform))
				return;
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToParent(req, res);
		else
			AdminMacros.setJSONResponseSuccess(null, req);
	}

	/**
	 * Starts the listed services using the same object-with-array input as stopping. The
	 * per-service startup results are discarded and only overall success is reported.
	 */
	private void startServices(HttpServletRequest req, HttpServletResponse res) throws Exception {
		boolean flip = ServiceServlet.flipFlag;
		String perform = strings[36];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), perform, null))
			return;
		try {
			String servicesToBeStarted = RequestUtil.getRequiredParameterIgnoreCase(strings[11], req);
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform))
				return;
			JSONObject json = new JSONObject(servicesToBeStarted);
			if (json.has(strings[11])) {
				JSONArray array = json.getJSONArray(strings[11]);
				List<FQServiceName> serviceList = new ArrayList<FQServiceName>();
				for (int i = 0; i < array.length(); i++) {
					serviceList.add(FQServiceName.fromJSONString(array.get(i).toString()));
					if (flip)
						break;
				}
				serviceManager.startServices(serviceList);
			}
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform))
				return;
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToParent(req, res);
		else
			AdminMacros.setJSONResponseSuccess(null, req);
	}

	/**
	 * Reports whether a service or folder exists. A service needs both name and type; a name alone
	 * is rejected, and with no name the folder parameter is looked up as a folder.
	 */
	private void checkServiceExists(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String perform = strings[32];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), perform, null))
			return;
		try {
			String folderName = RequestUtil.getParameterIgnoreCase(strings[29], req);
			String svrcName = RequestUtil.getParameterIgnoreCase(strings[27], req);
			String svrcType = RequestUtil.getParameterIgnoreCase(strings[30], req);
			// Sending none of the three parameters is an error; if no message is pending, the
			// lookup still runs with nulls.
			if (folderName == null && svrcName == null && svrcType == null) {
				adminRequest.addMessage(strings[31]);
				if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform))
					return;
			}
			boolean serviceExists = false;
			lookup: {
				if (svrcName != null) {
					if (svrcType != null) {
						Service obj = serviceManager.getService(folderName, svrcName, svrcType);
						serviceExists = (obj != null);
						if (!ServiceServlet.flipFlag)
							break lookup;
					}
					adminRequest.addMessage(strings[31]);
					if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform))
						return;
				} else {
					// This branch also runs when only a type is given; the folder lookup then uses
					// whatever folder value was sent, possibly null.
					Folder obj = serviceManager.getFolder(folderName);
					serviceExists = (obj != null);
				}
			}
			switch (adminRequest.getResponseFormat()) {
			case JSON:
			case PJSON:
				JSONObject json = new JSONObject();
				// The JSON answer reuses the operation's token as its key, holding a single
				// boolean.
				json.put(strings[18], serviceExists);
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				break;
			default:
				req.setAttribute(RequestScopeAttributes.FOLDER_SERVICE_EXISTS, new Boolean(serviceExists));
				getServletContext().getRequestDispatcher(perform).forward(req, res);
				break;
			}
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform);
		}
	}

	/**
	 * Federates the server's services through the manager after the POST check. Manager errors
	 * become messages; otherwise the usual redirect or JSON success follows.
	 */
	private void federate(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String perform = strings[28];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), perform, null))
			return;
		try {
			serviceManager.federate();
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform))
				return;
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToParent(req, res);
		else
			AdminMacros.setJSONResponseSuccess(null, req);
	}

	/**
	 * Mirror of `federate` for unfederating, with the same POST check and the same error and
	 * response handling.
	 */
	private void unfederate(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String perform = strings[37];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), perform, null))
			return;
		try {
			serviceManager.unfederate();
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), perform))
				return;
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToParent(req, res);
		else
			AdminMacros.setJSONResponseSuccess(null, req);
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Lookup table of every literal name used above, indexed by position; it is filled once when
	 * the class loads and never changed.
	 */
	private static final String[] strings;
	static {
		// Every entry is XOR-decoded with a repeating five-value key
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "" };
		// The buffer size has to match the number of encoded entries (46), or the loop would
		// either miss entries or index past the end.
		String[] buffer = new String[46];
		for (int index = 0; index < buffer.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				// The mask repeats every five characters, so position 7 uses the mask for 7 % 5 =
				// 2, which is 114.
				switch (pos % 5) {
				case 0:
					mask = 109;
					break;
				case 1:
					mask = 28;
					break;
				case 2:
					mask = 114;
					break;
				case 3:
					mask = 22;
					break;
				default:
					mask = 5;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interning makes each decoded entry share identity with any equal string constant.
			buffer[index] = new String(chars).intern();
		}
		strings = buffer;
	}
}
