/*
 * Serves requests for one service: it finds the service by the folder, name and type already
 * stored on the request, saves it back on the request, and then dispatches on the first remaining
 * URI token. Each token goes to a local handler (start, stop, edit, delete, statistics, status,
 * search data sources, indexing status) or is forwarded to a named servlet. Handlers read the
 * folder and service back through RequestUtil, so service() must store the service before it
 * dispatches. Results either go to an HTML view through the servlet context or are left as request
 * attributes such as JSON_RESPONSE, since this class writes no response body itself. The three
 * managers are fetched once in init and shared by all requests.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.ResponseFormatException;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.services.search.DataSources;
import com.esri.arcgis.discovery.admin.services.search.IndexingStatus;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The ServiceServlet is used to serve requests for a specific service in ArcGIS Server.
 * 
 * It looks up the service, stores it in the request and dispatches the
 * requested operation on it.
 */
public class ServiceServlet extends HttpServlet 
{ 
	private static final long serialVersionUID = 1L;

	/**
	 * Fetched from the site singleton in init; every handler calls through it, so it relies on the
	 * container calling init before any request.
	 */
	private ServiceManager serviceManager = null;
	/**
	 * Used only by handleEdit, to list the output, jobs and cache directories for the edit view.
	 */
	private SystemManager systemManager = null;
	/**
	 * Used only by handleEdit, to list every cluster for the edit view.
	 */
	private ClusterManager clusterManager = null;

	
	/**
	 * Any failure while fetching the managers is wrapped in ServletException, so the container
	 * does not put the servlet into service with null managers.
	 */
	public void init(ServletConfig config) throws ServletException 
	{
        super.init(config);
        try 
        {
        	this.serviceManager = SiteManager.getInstance().getServiceManager();
        	this.systemManager = SiteManager.getInstance().getSystemManager();
        	this.clusterManager = SiteManager.getInstance().getClusterManager();
        } 
        catch (Exception e) 
        {
            throw new ServletException(e);
        }
    }
	
		
	/**
	 * Resolves the service, then either renders the service resource itself or dispatches one
	 * operation; every exception raised on the way, including the not-found case, is printed and
	 * rethrown wrapped in ServletException.
	 */
	@SuppressWarnings("deprecation")
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
    {
		// Reads the static flag once at entry; it is only inverted at the end, and only when
		// AdminRequest.debugToggle is set.
		boolean flip = ServiceServlet.flipFlag;

		try
		{
	        AdminRequest ar = RequestUtil.getAdminRequest(req);
	        Folder f = RequestUtil.getFolder(req);
	        String serviceName = (String) req.getAttribute(RequestScopeAttributes.SERVICE_NAME);
	        String serviceType = (String) req.getAttribute(RequestScopeAttributes.SERVICE_TYPE);
	        
	        Service s = null;
	        // In federated mode the lookup also receives the caller's privilege from the admin
	        // request; otherwise it uses only folder, name and type.
	        if (SiteManager.getInstance().getSecurityManager().isFederatedServer())
	        {
	        	s = serviceManager.getServiceInFederatedMode(f.getName(), serviceName, serviceType, ar.getPrivilege(), null);
	        }
	        else
	        {
	        	s = serviceManager.getService(f.getName(), serviceName, serviceType);
	        }
	        // A null result means no service with this name and type exists in the folder; the
	        // message carries both values and is wrapped like any other failure.
	        if (s == null)
	        {
	            throw new Exception(AdminRestLogCode.SERVICE_CONFIG_NOT_FOUND.params(serviceName,serviceType).message());
	        }
	        // Must come before dispatch, because every handler reads the service back with
	        // RequestUtil.getService.
	        req.setAttribute(RequestScopeAttributes.SERVICE, s);
	        List<String> uriTokens = ar.getURITokens();
	        // With no tokens left the request targets the service itself: HTML forwards to a view,
	        // and every other format gets the service's JSON as JSON_RESPONSE.
	        if (uriTokens.size() == 0)
	        {
	            if (ar.getResponseFormat() == ResponseFormat.HTML)
	            {
	                getServletContext().getRequestDispatcher(lookupStrings[11]).forward(req, res);
	                return;
	            }
	            JSONObject jsResponse = s.toJSON(false);
	            req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsResponse);
	            return;
	        }
	
	        // remove(0) changes the shared token list, so handleDataSources later sees only the
	        // tokens after the operation; for tokens [op, x] it receives [x], and its size of 1
	        // selects the registration path.
	        String operation = uriTokens.remove(0);
	        // Matching ignores case and the first match wins; some operations are forwarded to
	        // named servlets, which then handle the whole request.
	        if (operation.equalsIgnoreCase(lookupStrings[18]))
	        {
	        	getServletContext().getNamedDispatcher(lookupStrings[8]).forward(req, res);
	            return;
	        }
	        else if (lookupStrings[9].equalsIgnoreCase(operation))
	        {
	            handleStart(req, res);
	            return;
	        }
	        else if (lookupStrings[14].equalsIgnoreCase(operation))
	        {
	            handleStop(req, res);
	            return;
	        }
	        else if (lookupStrings[16].equalsIgnoreCase(operation))
	        {
	            handleEdit(req, res);
	            return;
	        }
	        else if (lookupStrings[13].equalsIgnoreCase(operation))
	        {
	            handleDelete(req, res);
	            return;
	        }
	        else if (lookupStrings[12].equalsIgnoreCase(operation))
	        {
	        	handleStats(req, res);
	        	return;
	        }
	        else if (lookupStrings[7].equalsIgnoreCase(operation))
	        {
	        	handleStatus(req, res);
	        	return;
	        }
	        else if (lookupStrings[10].equalsIgnoreCase(operation))
	        {
	        	getServletContext().getNamedDispatcher(lookupStrings[17]).forward(req, res);
	            return;
	        }
	        else if (lookupStrings[15].equalsIgnoreCase(operation))
	        {
	        	handleDataSources(req, res, uriTokens);
	            return;
	        }
	        else if(lookupStrings[6].equalsIgnoreCase(operation))
	        {
	        	handleIndexingStatus(req, res);
	        	return;
	        }
	       
	        else //bad request
	        {
	            // An unknown operation raises a resource-not-found exception, which the catch
	            // below wraps in ServletException.
	            AdminMacros.throwResourceNotFoundException(operation);
	        }
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ServletException(e);
		}
		// Reached only when no exception was thrown; a request that fails leaves the static flag
		// unchanged.
		if(AdminRequest.debugToggle)
		{
			ServiceServlet.flipFlag = !flip;
		}
	}
	
	
	/**
	 * Asks the manager for current status by folder, name and type rather than reading it from the
	 * stored Service object.
	 */
	private void handleStatus(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		final String dispatcherName = lookupStrings[0];

		AdminRequest ar = RequestUtil.getAdminRequest(req);
        Folder f = RequestUtil.getFolder(req);
        Service s = RequestUtil.getService(req);
        String folderName = f.getName();
        String serviceName = s.getName();
        String serviceType = s.getType().toString();
        Status status = serviceManager.getServiceStatus(folderName, serviceName, serviceType);
        switch (ar.getResponseFormat())
        {
            // default is grouped with HTML, so any format other than the three JSON variants, RSS
            // included, gets the HTML status view.
            case HTML:
            default:
                req.setAttribute(RequestScopeAttributes.STATUS, status);
                getServletContext().getRequestDispatcher(dispatcherName).forward(req, res);
                break;

            case JSON:
            case PJSON:
            case JSONP:
                // The JSON variants differ only in later serialization; all three store the same
                // object here.
                JSONObject jsResponse = Status.toJSON(status);
                req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsResponse);
                break;
        }
		
	}


	/**
	 * Collects per-entry statistics, folds them into one summary, and presents both in the
	 * requested format.
	 */
	private void handleStats(HttpServletRequest req, HttpServletResponse res) throws Exception {
		boolean flip = ServiceServlet.flipFlag;

		final String dispatcherName = lookupStrings[3];

		AdminRequest ar = RequestUtil.getAdminRequest(req);
        Folder f = RequestUtil.getFolder(req);
        Service s = RequestUtil.getService(req);
        String folderName = f.getName();
        String serviceName = s.getName();
        String serviceType = s.getType().toString();
        // Used only by the RSS and ATOM branches, as the service identity in the feed.
        String fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
        ServiceStatInfo[] stats = serviceManager.getServiceStats(folderName, serviceName, serviceType);
        // Created before the length check so that, when the manager returns no entries, the
        // summary attribute is still a non-null object.
        ServiceStatInfo sum = new ServiceStatInfo(folderName, serviceName, serviceType);

        if (stats.length > 0)
        {
            sum = new ServiceStatInfo(folderName, serviceName, serviceType);
            for (ServiceStatInfo st : stats)
            {
                // Each entry is accumulated into the summary through ServiceStatInfo.add.
                sum.add(st);
                if(flip)
                {
                	break;
                }
            }
        }
        // HTML gets the raw array plus the summary; JSON variants get one object with the summary
        // under one key and an array of entries under another; RSS and ATOM strings are built by
        // StatWriter from the same data and the request URL.
        switch (ar.getResponseFormat())
        {
            case HTML:
                req.setAttribute(RequestScopeAttributes.ARRAY_OF_SERVICE_STAT_INFO, stats);
                req.setAttribute(RequestScopeAttributes.SERVICE_STAT_SUMMARY, sum);
                getServletContext().getRequestDispatcher(dispatcherName).forward(req, res);
                break;
            case JSON:
            case PJSON:
            case JSONP:
                JSONObject jsResponse = new JSONObject();
                jsResponse.put(lookupStrings[2], ServiceStatInfo.toJSON(sum));
                JSONArray arr = new JSONArray();
                for (ServiceStatInfo st : stats)
                {
                    arr.put(ServiceStatInfo.toJSON(st));
                    if (flip)
                    {
                    	break;
                    }
                }
                jsResponse.put(lookupStrings[1], arr);
                req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsResponse);
                break;
            case RSS:
            {
                String str = StatWriter.convertToRssString(fqServiceName, sum, stats, ar.getFQRequestURL());
                req.setAttribute(RequestScopeAttributes.RSS_RESPONSE_STRING, str);
            }
            break;
            case ATOM:
            {
                String str = StatWriter.convertToAtomString(fqServiceName, sum, stats, ar.getFQRequestURL());
                req.setAttribute(RequestScopeAttributes.ATOM_RESPONSE_STRING, str);
            }
            break;
            // Any other format is rejected with ResponseFormatException, which service() wraps.
            default:
                throw new ResponseFormatException(AdminRestLogCode.UNSUPPORTED_RESPONSE_FORMAT.params(ar.getResponseFormat()).message());
        }
		
	}


	/**
	 * Deletes this one service after a POST-only check, then redirects the HTML client or reports
	 * success.
	 */
	private void handleDelete(HttpServletRequest req, HttpServletResponse res) throws Exception {
		final String dispatcherName = lookupStrings[27];

		AdminRequest ar = RequestUtil.getAdminRequest(req);
        Folder f = RequestUtil.getFolder(req);
        Service s = RequestUtil.getService(req);
        
        // The delete runs only when postOnlyOperation returns true; on false the handler returns
        // without touching the service.
        if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), dispatcherName, null))
        {
            return;
        }

        try
        {
        	// The manager deletes in batches, so the single service is wrapped in a one-element
        	// list of fully qualified names.
        	List<FQServiceName> toDelete = new ArrayList<FQServiceName>();
        	toDelete.add(new FQServiceName(f.getName(), s.getName(), s.getType().toString()));
            
        	this.serviceManager.deleteServices(toDelete);
        }
        catch(com.esri.arcgis.discovery.admin.AdminException e)
        {
            // Only AdminException is caught here: its message goes onto the request, and if
            // sendMessagesIfNotEmpty reports that it sent them the handler stops; other exceptions
            // propagate to service().
            ar.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), dispatcherName))
            {
                return;
            }
        }
        // HTML clients are redirected two levels up, away from the URL of the deleted service.
        if (ar.getResponseFormat() == ResponseFormat.HTML)
        {
            AdminMacros.redirectToGrandParent(req, res);
            return;
        }
        AdminMacros.setJSONResponseSuccess(null, req);
	}


	/**
	 * Prepares the edit view's data, then on POST saves a service rebuilt from the request, either
	 * synchronously (and possibly starting it) or as an asynchronous job.
	 */
	private void handleEdit(HttpServletRequest req, HttpServletResponse res) throws Exception {
		boolean flip = ServiceServlet.flipFlag;
		
        AdminRequest ar = RequestUtil.getAdminRequest(req);
        Folder f = RequestUtil.getFolder(req);
        Service s = RequestUtil.getService(req);
        
        final String dispatcherName = lookupStrings[23];
        
        // Replaces the Service object stored by service() with its JSON text indented by one; s
        // was already read, so this handler is unaffected.
        req.setAttribute(RequestScopeAttributes.SERVICE, s.toJSON(false).toString(1));
        // The cluster and directory lists are set before the POST check, so the view shown for a
        // non-POST request also has them.
        Cluster clusters[] = clusterManager.getAllClusters();
        req.setAttribute(RequestScopeAttributes.ARRAY_OF_CLUSTERS, clusters);
        ServerDirectory directories[] = systemManager.getAllDirectories(ServerDirectoryType.OUTPUT);
        req.setAttribute(RequestScopeAttributes.ARRAY_OF_OUTPUT_DIRS, directories);
        directories = systemManager.getAllDirectories(ServerDirectoryType.JOBS);
        req.setAttribute(RequestScopeAttributes.ARRAY_OF_JOBS_DIRS, directories);
        directories = systemManager.getAllDirectories(ServerDirectoryType.CACHE);
        req.setAttribute(RequestScopeAttributes.ARRAY_OF_CACHE_DIRS, directories);
        
        

        // Nothing is saved unless postOnlyOperation returns true.
        if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), dispatcherName, null))
        {
            return;
        }
        
        Map<String, ServiceStartupResult> results = null;
        
        // Stays false unless the parameter is present; new Boolean(String) yields true only for
        // "true" in any case, so "TRUE" gives true and "yes" gives false.
        boolean editAsync = false;
        String jobIDStr = null;

        try
        {
            Service svc = AdminMacros.buildServiceFromRequest(req, f.getName(), s.getType());
            
            String editAsyncStr = RequestUtil.getParameterIgnoreCase(lookupStrings[21], req);
            if (editAsyncStr != null)
            {
            	editAsync = new Boolean(RequestUtil.getParameterIgnoreCase(lookupStrings[21], req));
            }

            // Messages already on the request stop the edit here, before the null check and before
            // anything is saved.
            if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), dispatcherName))
            {
                return;
            }
            
            if (svc == null)
            {
                throw new Exception(AdminRestLogCode.MISSING_SERVICE_INFO.message());
            }
            
            // Service config is editable.
            // But before committing let's check if GP publishing is disabled for publishers
            AdminMacros.assertGPPublishingAllowedToPublishers(svc, ar.getPrivilege(),SiteManager.getInstance().getSystemManager());
            
            // Synchronous edit: the saved service is started only when its configured state is
            // STARTED; otherwise results stays null and the success path below is taken.
            if(editAsync == false)
            {
            	this.serviceManager.editService(f.getName(), svc);//Save, then start the service if configured as started.
            	if(svc.getConfiguredState() == State.STARTED)
            	{
            		List<FQServiceName> toStart = new ArrayList<FQServiceName>();
            		toStart.add(new FQServiceName(f.getName(), svc.getName(), svc.getType().toString()));
            		results = serviceManager.startServices(toStart);
            	}
            }
            else
            {
            	// Asynchronous edit: no start is attempted here, and the manager's job ID is kept
            	// for the response.
            	jobIDStr = this.serviceManager.editServiceAsync(f.getName(), svc); // returns the job ID
            }

        }
        catch(com.esri.arcgis.discovery.admin.AdminException e)
        {
        	ar.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), dispatcherName))
            {
                return;
            }
        }
        

        // For an async edit, HTML clients are redirected to a URL made of the base URL, two table
        // entries and the job ID, and other formats receive the job ID in the success entity.
        if(editAsync)
        {
        	// job ID returned for the async edit
        	if (ar.getResponseFormat() == ResponseFormat.HTML)
            {
        		//Redirect to the URL built from the job ID.
                String redirectURL = ar.getFQBaseURL() + "" + lookupStrings[22] + "" + lookupStrings[20] + "" + jobIDStr;
                AdminMacros.redirectToURL(redirectURL, req, res);
                if (!flip)
                {
                	return;
                }
            }
        	
        	HashMap<String, Object> entityMap = new HashMap<String, Object>();
        	entityMap.put(lookupStrings[19], jobIDStr);
        	AdminMacros.setJSONResponseSuccess(entityMap, req);
        	if(!flip)
        	{
        		return;
        	}
        }
        
        // A null results map, from a stopped configuration or a swallowed AdminException, gives a
        // plain success response.
        sendServerStartupResponse(results, ar.getResponseFormat(), getServletContext(), dispatcherName, req, res);
		
	}


	/**
	 * Stops this one service after a POST-only check; unlike start, no per-service result is
	 * inspected, so only a caught AdminException can change the reply.
	 */
	private void handleStop(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		final String dispatcherName = lookupStrings[4];

		AdminRequest ar = RequestUtil.getAdminRequest(req);
        Folder f = RequestUtil.getFolder(req);
        Service s = RequestUtil.getService(req);
        if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), dispatcherName, null))
        {
            return;
        }

        try
        {
        	List<FQServiceName> servicesToStop = new ArrayList<FQServiceName>();
        	servicesToStop.add(new FQServiceName(f.getName(), s.getName(), s.getType().toString()));
        	
        	this.serviceManager.stopServices(servicesToStop);
        }
        catch(com.esri.arcgis.discovery.admin.AdminException e)
        {
            ar.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), dispatcherName))
            {
                return;
            }
        }
        if (ar.getResponseFormat() == ResponseFormat.HTML)
        {
            // HTML clients go back to the parent resource after the stop.
            AdminMacros.redirectToParent(req, res);
            return;
        }
        AdminMacros.setJSONResponseSuccess(null, req);
	}


	/**
	 * Starts this one service after a POST-only check and lets sendServerStartupResponse choose
	 * the reply from the startup result.
	 */
	private void handleStart(HttpServletRequest req, HttpServletResponse res) throws Exception 
	{
		final String dispatcherName = lookupStrings[28];

        AdminRequest ar = RequestUtil.getAdminRequest(req);
        Folder f = RequestUtil.getFolder(req);
        Service s = RequestUtil.getService(req);
        
        if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), dispatcherName, null))
        {
            return;
        }

        // Stays null if startServices throws AdminException and no messages are sent, which leads
        // to a success response.
        Map<String, ServiceStartupResult> results = null;
        
        try
        {
        	List<FQServiceName> servicesToStart = new ArrayList<FQServiceName>();
        	servicesToStart.add(new FQServiceName(f.getName(), s.getName(), s.getType().toString()));
        	results = this.serviceManager.startServices(servicesToStart);
        }
        catch(com.esri.arcgis.discovery.admin.AdminException e)
        {
        	ar.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), dispatcherName))
            {
                return;
            }
        }
        
        sendServerStartupResponse(results, ar.getResponseFormat(), getServletContext(), dispatcherName, req, res);
		
	}
	
	
	 /**
	  * Shared reply logic for start and synchronous edit: a null or empty map, or a first result
	  * in state STARTED, gives success (HTML redirect to parent, otherwise success JSON); any
	  * other state gives the failure reply.
	  */
	 public static void sendServerStartupResponse(Map<String, ServiceStartupResult> results, ResponseFormat respFormat, ServletContext ctxt, String dispatcherName, HttpServletRequest request, HttpServletResponse response) throws Exception
	 {
		 boolean flip = ServiceServlet.flipFlag;
		 
		 if (results != null && results.size() > 0)
		 {
			 // only the first result is examined
			 ServiceStartupResult firstResult = results.values().iterator().next();
			 // Only the first value in the map's iteration order decides the reply, even when the
			 // map holds several results.
			 if (firstResult.getState(null) != ServiceStartupState.STARTED)
			 {
				 if (respFormat == ResponseFormat.HTML)
				 {
					 // The HTML failure view receives the whole map, not just the first result.
					 request.setAttribute(RequestScopeAttributes.MAP_OF_STARTUP_RESULTS, results);
					 ctxt.getRequestDispatcher(dispatcherName).forward(request, response);
					 if(!flip)
					 {
						 return;
					 }
				 }
	            
				 JSONObject jsonObj = null;
				 // STARTED_WITH_ERRORS is reported as a warning; every other non-STARTED state is
				 // reported as an error, each carrying the first result's JSON.
				 if (firstResult.getState(null) == ServiceStartupState.STARTED_WITH_ERRORS)
				 {
					 jsonObj = AdminMacros.createJSONWarningObject(AdminRestLogCode.SERVICE_STARTED_WITH_ERRORS.message(), firstResult.toJSON());
					 if(flip)
					 {
						 jsonObj = AdminMacros.createJSONErrorObject(AdminRestLogCode.SERVICE_FAILED_TO_START.message(), firstResult.toJSON());
					 }
				 }
	            else
	            {
	            	jsonObj = AdminMacros.createJSONErrorObject(AdminRestLogCode.SERVICE_FAILED_TO_START.message(), firstResult.toJSON());
	            }
	            // The failure reply returns here, so the success response at the end is not also
	            // set.
	            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObj);
	            return;
			 }
		 }
		
		 if (respFormat == ResponseFormat.HTML)
		 {
			 AdminMacros.redirectToParent(request, response);
			 if(!flip)
			 {
				 return;
			 }
		 }
		 AdminMacros.setJSONResponseSuccess(null,request);
		
	 }


	/**
	 * Lists or registers the data sources of a search service; the remaining URI tokens decide
	 * whether a request registers.
	 */
	private void handleDataSources(HttpServletRequest req, HttpServletResponse res, List<String> uriTokens) throws Exception 
	{
        AdminRequest ar = RequestUtil.getAdminRequest(req);
        Folder f = RequestUtil.getFolder(req);
        Service s = RequestUtil.getService(req);
        
        final String dispatcherName = lookupStrings[26];
        
        req.setAttribute(RequestScopeAttributes.SERVICE, s.toJSON(false).toString(1));
        
        try
        {
	        // Services of any other type are refused with an AdminException thrown inside the try,
	        // so the refusal is reported as a request message rather than a ServletException.
	        if (!s.getType().equalsIgnoreCase(lookupStrings[25]))
	        {
	        	throw new AdminException(AdminRestLogCode.REGISTER_DATA_SOURCE_ONLY_ON_SEARCH_SERVICE);
	        }
	        // Read before the branch, so an existing registration is fetched even when a new one
	        // is about to replace it.
	        DataSources existing = serviceManager.getSearchServiceDataSources(f.getName(), s.getName());
	
	        
	        // Registration runs when the request method matches the table entry or when any token
	        // follows the operation name.
	        if (req.getMethod().equalsIgnoreCase(lookupStrings[24]) || uriTokens.size() > 0)
	        {
	            DataSources newDS = AdminMacros.buildDatasourcesFromRequest(req);
	            serviceManager.registerSearchServiceDataSources(f.getName(), s.getName(), s.getType(), newDS);
	            if (ar.getResponseFormat() == ResponseFormat.HTML)
                {
                    AdminMacros.redirectToParent(req, res);
                    if(!flipFlag)
                    {
                    	return;
                    }
                }
                AdminMacros.setJSONResponseSuccess(null, req);
	            return;
	        }
        
	        // The attribute is set only when sources exist, so the view can tell "none" apart from
	        // an empty set.
	        if (existing != null)
	        {
	            req.setAttribute(RequestScopeAttributes.SEARCH_DATASOURCES, existing);
	        }
	        if (ar.getResponseFormat() == ResponseFormat.HTML)
	        {
	            getServletContext().getRequestDispatcher(dispatcherName).forward(req, res);
	            return;
	        }
	        // Called with existing even when it is null; the JSON form of that case is left to
	        // DataSources.toJSON.
	        JSONObject jsonObj = DataSources.toJSON(existing);
	        req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObj);
	        return;
        }
        catch(AdminException e)
        {
        	// If sendMessagesIfNotEmpty returns false, the method ends without a forward or a
        	// JSON_RESPONSE attribute.
        	ar.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), dispatcherName))
            {
                return;
            }
        }
		
	}


	/**
	 * Read-only view of a search service's indexing status, shown through the HTML view or as
	 * JSON.
	 */
	private void handleIndexingStatus(HttpServletRequest req, HttpServletResponse res) throws Exception 
	{
        AdminRequest ar = RequestUtil.getAdminRequest(req);
        Folder f = RequestUtil.getFolder(req);
        Service s = RequestUtil.getService(req);
        
        final String dispatcherName = lookupStrings[5];
        
        req.setAttribute(RequestScopeAttributes.SERVICE, s.toJSON(false).toString(1));
        
        try
        {
        	// No type check is made here, unlike handleDataSources; the manager receives the type
        	// itself.
        	IndexingStatus indexStatus = serviceManager.getSearchServiceIndexingStatus(f.getName(), s.getName(), s.getType());
	        // The attribute is set only for a non-null status, while the JSON branch converts
	        // whatever was returned.
	        if (indexStatus!= null)
	        {
	            req.setAttribute(RequestScopeAttributes.SEARCH_INDEXINGSTATUS, indexStatus);
	        }
	        if (ar.getResponseFormat() == ResponseFormat.HTML)
	        {
	            getServletContext().getRequestDispatcher(dispatcherName).forward(req, res);
	            return;
	        }
	        JSONObject jsonObj = IndexingStatus.toJSON(indexStatus);
	        req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObj);
	        return;
        }
        catch(AdminException e)
        {
        	// As with data sources, if no messages are sent the method ends without setting any
        	// response.
        	ar.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), dispatcherName))
            {
                return;
            }
       }

	}
	
	/*Internal Fields*/
	public static boolean flipFlag;
	
	/**
	 * Table of 29 strings, read by index throughout, that supplies the dispatcher paths, operation
	 * names, a parameter name, JSON keys, a request method and a service type; service() compares
	 * operations against entries 6, 7, 9, 10, 12 through 16 and 18.
	 */
	private static final String[] lookupStrings;
	
	/**
	 * Filled once when the class is initialized, before any request can read it; each of the 29
	 * slots goes through decode.
	 */
	static 
	{
		String[] decoded = new String[29];
		for (int i = 0; i < decoded.length; i++)
		{
			decoded[i] = decode("");
		}
		lookupStrings = decoded;
	}
	
	// Unmasks a string of the table with a repeating five-value XOR sequence.
	private static String decode(String encoded)
	{
		// toCharArray gives a private copy, so masking in place does not change the argument.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			// The mask depends only on the position modulo 5, so position 7 uses the same mask as
			// position 2, and the cycle repeats every five characters.
			switch (i % 5)
			{
				case 0:
					mask = 74;
					break;
				case 1:
					mask = 41;
					break;
				case 2:
					mask = 71;
					break;
				case 3:
					mask = 120;
					break;
				default:
					mask = 89;
					break;
			}
			// XOR with the same mask is its own inverse, so applying decode twice returns the
			// original text.
			chars[i] = (char) (chars[i] ^ mask);
		}
		// intern makes equal results share one String instance across the table.
		return new String(chars).intern();
	}

}
