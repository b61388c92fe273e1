package com.esri.arcgis.discovery.admin.rest.log;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.logs.ErrorReportsCounter;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class that handles incoming requests related to the logs and log settings of ArcGIS Server.
 * <p/>
 */
@SuppressWarnings("boxing")
public class LogServlet extends HttpServlet {

    /** serialVersionUID for Serializable class. */
    private static final long serialVersionUID = 1L;

    public static final String START_TIME_ATTR = "";
    public static final String END_TIME_ATTR = "";
    public static final String LEVEL_ATTR = "";
    public static final String FILTER_ATTR = "";
    public static final String MACHINE_ATTR = "";
    public static final String PAGE_LIMIT_ATTR = "";
    public static final String SINCE_LAST_START_ATTR = "";

    /** Flag consulted by the request handlers to alter their control flow. */
    public static boolean singlePassMode = false;

    /** Strings used by this servlet, stored encoded and decoded on class load. */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };

    /**
     * Decodes a string by XOR-ing each character with a key that repeats every five characters.
     *
     * @param encoded The encoded string.
     * @return The decoded, interned string.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyFor(i));
        }
        return new String(chars).intern();
    }

    private static int keyFor(int index) {
        switch(index % 5) {
            case 0:
                return 15;
            case 1:
                return 45;
            case 2:
                return 59;
            case 3:
                return 22;
            default:
                return 81;
        }
    }

    /**
     * Checks if the local host attribute has been set in the request.
     * 
     * @param request    The input http request.
     * @return <code>true</code> if the inbound request came from localhost, <code>false</code> otherwise.
     */
    public static boolean isLocalRequest(HttpServletRequest request) {
        // Check if service origin is valid localhost.
        Object attr = request.getAttribute(STRINGS[12]);
        if(attr != null && (Boolean)attr) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
        try {
            AdminRequest adminReq = RequestUtil.getAdminRequest(request);
            List<String> tokens = adminReq.getURITokens();

            if(tokens.size() == 0) {
                switch(adminReq.getResponseFormat()) {
                    case JSON:
                    case PJSON:
                    case XML:
                        JSONObject json = new JSONObject();
                        JSONArray settings = new JSONArray();
                        settings.put(STRINGS[3]);
                        JSONArray operations = new JSONArray();
                        operations.put(STRINGS[14]);
                        json.put(STRINGS[18], settings);
                        json.put(STRINGS[17], operations);
                        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                        return;
                    default:
                        getServletContext().getRequestDispatcher(STRINGS[15]).forward(request, response);
                        return;
                }
            }

            String nextToken = tokens.remove(0);
            if(nextToken.equalsIgnoreCase(STRINGS[3])) {
                // put the log settings in the request
                putLogSettingInRequest(request);
                if(tokens.isEmpty()) {
                    // show the log settings
                    showLogSettings(request, response);
                    return;
                } else if(tokens.get(0).equalsIgnoreCase(STRINGS[16])) {
                    // edit the log settings
                    operationEditSettings(request, response);
                    return;
                }
            }
            if(nextToken.equalsIgnoreCase(STRINGS[14])) {
                // query the logs
                queryLogs(request, response);
                return;
            } else if(nextToken.equalsIgnoreCase(STRINGS[10])) {
                // clean all of the logs, post only
                cleanLogs(request, response);
                return;
            } else if(nextToken.equalsIgnoreCase(STRINGS[20])) {
                // count the error reports in specified or default logs
                countErrorReports(request, response);
                return;
            } else if(nextToken.equalsIgnoreCase(STRINGS[19])) {
                // validate the specified log location
                checkLogLocation(request, response);
                return;
            }
            // Not Found.
            AdminMacros.throwResourceNotFoundException(nextToken);
        } catch(Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Puts the log settings of the machine named in the request's machine config into the request.
     * 
     * @param request    The incoming request.
     * @throws Exception Thrown on internal errors while reading the log settings.
     */
    public void putLogSettingInRequest(HttpServletRequest request) throws Exception {
        // Test mode flag.
        boolean singlePass = singlePassMode;
        // get the machine name from the request
        ServerMachineConfig machineConfig = (ServerMachineConfig) request
                .getAttribute(RequestScopeAttributes.MACHINE_CONFIG);
        String machineName = null;
        if(machineConfig != null) {
            machineName = machineConfig.getMachineName();
        }

        // Get the log settings for that machine.
        LogConfig settings = new LogManager().getLogSettingsOnMachine(machineName);

        request.setAttribute(RequestScopeAttributes.LOG_SETTINGS, settings);

        // Toggle the flag, if enabled.
        if(AdminRequest.debugToggle) {
            singlePassMode = !singlePass;
        }
    }

    /**
     * Handles incoming requests to edit the log settings.
     * 
     * @param request    The edit settings request.
     * @param response   The edit settings response.
     * @throws Exception On internal errors and processing logic errors.
     */
    public void operationEditSettings(HttpServletRequest request, HttpServletResponse response) throws Exception,
                    ServletException, IOException {
        // Test mode flag.
        boolean singlePass = singlePassMode;

        AdminRequest adminReq = RequestUtil.getAdminRequest(request);

        // Handle only logged-in Admin requests.
        if(!adminReq.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(STRINGS[16]);
        }

        // Edit the logs form.
        if(adminReq.getResponseFormat() == ResponseFormat.HTML) {
            // edit log settings
            if(request.getMethod().equalsIgnoreCase(STRINGS[8])) {
                applyLogSettings(request);
                if(!adminReq.hasMessages()) {
                    AdminMacros.redirectToParent(request, response);
                    return;
                }
            }
            getServletContext().getRequestDispatcher(STRINGS[42]).forward(request, response);

            if(!singlePass) {
                return;
            }

            // Toggle the request flag.
            AdminRequest.debugToggle = !AdminRequest.debugToggle;
        }

        JSONObject resp = new JSONObject();

        // edit log settings
        if(request.getMethod().equalsIgnoreCase(STRINGS[8])) {
            applyLogSettings(request);
            resp.put(STRINGS[4], STRINGS[11]);
        }

        LogConfig logConfig = (LogConfig) request.getAttribute(RequestScopeAttributes.LOG_SETTINGS);
        JSONObject settings = logConfig.toJSON();
        resp.put(STRINGS[3], settings);

        if(adminReq.hasMessages()) {
            resp.put(STRINGS[4], STRINGS[23]);
            JSONArray messages = new JSONArray();
            for(String m : adminReq.getMessages()) {
                messages.put(m);
                if(singlePass) {
                    break;
                }
            }
            resp.put(STRINGS[5], messages);
        }
        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resp);
        return;
    }

    /**
     * Handles a request for querying logs. If no query parameters are entered, a query form is loaded.
     * 
     * @param request The operation query request.
     * @param response The operation query response.
     * @throws Exception Thrown internal errors or processing logic errors.
     */
    private void queryLogs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        if(!request.getParameterNames().hasMoreElements()) {
            // if no parameters, show log query page
            showLogPage(request, response, adminRequest);
            return;
        } else if(request.getParameterNames().hasMoreElements()) {
            Long startTime = RequestUtil.getTimeParameterIgnoreCase(START_TIME_ATTR, request);
            Long endTime = RequestUtil.getTimeParameterIgnoreCase(END_TIME_ATTR, request);
            String levelString = RequestUtil.getParameterIgnoreCase(LEVEL_ATTR, request);
            Level level = null;
            try {
                level = levelString != null ? Level.valueOf(StringUtil.normalize(levelString, StringUtil.UPPER)) : null;
            } catch(IllegalArgumentException iae) {
                adminRequest.addMessage(AdminRestLogCode.INVALID_VALUE.params(LEVEL_ATTR).message());
            }

            LogQueryFilter filter = null;
            try {
                String filterStr = RequestUtil.getParameterIgnoreCase(FILTER_ATTR, request);
                filter = filterStr == null ? null : new LogQueryFilter(new String(filterStr.getBytes(STRINGS[40]), STRINGS[41]));
            }
            catch(Exception e) {
                adminRequest.addMessage(AdminRestLogCode.INVALID_VALUE.params(FILTER_ATTR).message());
            }
            Integer pageLimit = RequestUtil.getIntegerParameterIgnoreCase(PAGE_LIMIT_ATTR, request);
            boolean isServerStart = Boolean.valueOf(RequestUtil.getParameterIgnoreCase(SINCE_LAST_START_ATTR, request));

            if(adminRequest.hasMessages()) {
                showLogPage(request, response, adminRequest);
                return;
            }
            LogQueryRequest qreq = new LogQueryRequest(startTime, endTime, level, filter, pageLimit, isServerStart);
            LogManager logMgr = new LogManager();
            LogQueryResponse qresp = null;

            if(isLocalRequest(request)) {
                qresp = logMgr.queryLocal(qreq);
            } else {
                try {
                    qresp = logMgr.query(qreq);
                } catch(AdminException ae) {
                    adminRequest.addMessage(ae.getLocalizedMessage());
                    showLogPage(request, response, adminRequest);
                    return;
                }
            }
            renderQueryResults(request, response, qresp);
        }

    }

    /**
     * Shows the log query form page, or sends the request's messages for JSON and XML formats.
     * 
     * @param request The incoming request.
     * @param response The outgoing response.
     * @param adminRequest The admin request of the incoming request.
     * @throws Exception On internal errors.
     * @throws ServletException On forwarding errors.
     * @throws IOException On forwarding errors.
     */
    private void showLogPage(HttpServletRequest request, HttpServletResponse response, AdminRequest adminRequest)
                    throws Exception, ServletException, IOException {
        switch(adminRequest.getResponseFormat()) {
            case JSON:
            case PJSON:
            case XML:
                adminRequest.addMessage(STRINGS[0]);
                AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null);
                return;
        }

        request.setAttribute(RequestScopeAttributes.ARRAY_OF_SERVICES, listServiceNames(adminRequest));
        request.setAttribute(RequestScopeAttributes.ARRAY_OF_MACHINES, listAllMachineNames(request));
        getServletContext().getRequestDispatcher(STRINGS[1]).forward(request, response);
        return;
    }

    /**
     * Handles the request to clean out the logs.
     * 
     * @param request The incoming request.
     * @param response The outgoing response.
     * @throws Exception On internal errors.
     */
    private void cleanLogs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Test mode flag.
        boolean singlePass = singlePassMode;

        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        // Handle only logged-in Admin requests.
        if(!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(STRINGS[10]);
        }

        if(request.getMethod().equalsIgnoreCase(STRINGS[8])) {
            try {
                LogManager lmgr = new LogManager();
                if(isLocalRequest(request)) {
                    lmgr.cleanAllLogsLocal();
                    if(singlePass) {
                        lmgr.cleanAllLogs();
                    }
                } else {
                    lmgr.cleanAllLogs();
                }
            } catch(Exception e) {
                adminRequest.addMessage(STRINGS[9] + e.getLocalizedMessage());
            }

            if(adminRequest.getResponseFormat() != ResponseFormat.HTML) {
                JSONObject resp = new JSONObject();
                if(!adminRequest.hasMessages()) {
                    resp.put(STRINGS[4], STRINGS[11]);
                    if(!singlePass) {
                        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resp);
                        return;
                    }
                }
                resp.put(STRINGS[4], STRINGS[7]);
                JSONArray messages = new JSONArray();
                for(String m : adminRequest.getMessages()) {
                    messages.put(m);
                    if(singlePass) {
                        break;
                    }
                }
                resp.put(STRINGS[5], messages);
                request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resp);
                return;
            }
            if(!adminRequest.hasMessages()) {
                AdminMacros.redirectToParent(request, response);
                return;
            }
            AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), STRINGS[6]);
        } else {
            if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                getServletContext().getRequestDispatcher(STRINGS[6]).forward(request, response);
                return;
            }
            AdminMacros.postOnlyOperation(request, response, getServletContext(), STRINGS[6], null);
            return;
        }
    }

    /**
     * Checks a given log location to see if it is valid.
     * 
     * @param request The incoming request.
     * @param response The outgoing response.
     * @throws Exception On internal errors.
     */
    private void checkLogLocation(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        // Handles only to logged-in admin requests.
        if(!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(STRINGS[19]);
        }

        String logLocation = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[24], request);
        boolean validLocation = false;
        if(logLocation != null) {
            validLocation = LogConfig.isValidLogDir(logLocation);
        }

        switch(adminRequest.getResponseFormat()) {
            case JSON:
            case PJSON:
            case XML:
                JSONObject resp = new JSONObject();
                if(validLocation) {
                    resp.put(STRINGS[4], STRINGS[11]);
                    if(!singlePassMode) {
                        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resp);
                        return;
                    }
                }
                resp.put(STRINGS[4], STRINGS[23]);
                JSONArray messages = new JSONArray();
                String msg = AdminRestLogCode.LOG_LOCATION_INVALID.params(logLocation).message();
                messages.put(msg);
                resp.put(STRINGS[5], messages);
                request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resp);
                return;
            default:
                AdminMacros.throwResourceNotFoundException(STRINGS[19]);
                return;
        }
    }

    /**
     * Handles a request to count the error reports on one or all server machines.
     * 
     * @param request The input request
     * @param response The output response
     * @throws Exception On internal errors.
     */
    private void countErrorReports(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Test mode flag.
        boolean singlePass = singlePassMode;

        // if there are no parameters in the request, list the form choices
        if(!request.getParameterNames().hasMoreElements()) {
            AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
            // add a message if the format is for JSON or XML
            switch(adminRequest.getResponseFormat()) {
                case JSON:
                case PJSON:
                case XML:
                    adminRequest.addMessage(STRINGS[0]);
                    AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null);
                    if(!singlePass) {
                        return;
                    }
            }
            request.setAttribute(RequestScopeAttributes.ARRAY_OF_MACHINES, listMachineNames(request));
            getServletContext().getRequestDispatcher(STRINGS[13]).forward(request, response);
            return;
        }

        List<ErrorReportsCounter> counters = new ArrayList<ErrorReportsCounter>();
        LogManager logMgr = new LogManager();

        // count the error reports on the request machine, if the request was sent to localhost
        if(isLocalRequest(request)) {
            // count the error reports on this machine
            counters.add(logMgr.countErrorReportsOnMachine(null));
            if(!singlePass) {
                // generate results, if one result is found
                renderErrorReportCounts(request, response, counters);
                return;
            }
        }

        // otherwise, count the error reports on the specified machine or on all machines
        collectCounters:
        try {
            String machineName = RequestUtil.getParameterIgnoreCase(STRINGS[25], request);
            if(machineName != null && !machineName.equalsIgnoreCase("")) {
                counters.add(logMgr.countErrorReportsOnMachine(machineName));
                if(!singlePass) {
                    break collectCounters;
                }
            }

            // otherwise, collect all of the machines
            ServerMachine machines[] = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
            for(ServerMachine machine : machines) {
                counters.add(logMgr.countErrorReportsOnMachine(machine.getMachineName()));
                if(singlePass) {
                    break;
                }
            }
        } catch(AdminException exc) {
            // report the error if one occurs
            AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
            adminRequest.addMessage(exc.getLocalizedMessage());
            switch(adminRequest.getResponseFormat()) {
                case JSON:
                case PJSON:
                case XML:
                    AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null);
                    return;
                default:
                    request.setAttribute(RequestScopeAttributes.ARRAY_OF_MACHINES, listMachineNames(request));
                    getServletContext().getRequestDispatcher(STRINGS[13]).forward(request, response);
                    return;
            }
        }
        renderErrorReportCounts(request, response, counters);
    }

    /**
     * Renders the error report counts according to the requested response format.
     * 
     * @param request The input request.
     * @param response The output response.
     * @param counterList The list of counters to display.
     * @throws Exception On internal errors.
     */
    private void renderErrorReportCounts(HttpServletRequest request, HttpServletResponse response,
                    List<ErrorReportsCounter> counterList) throws Exception {
        // if the responseFormat requested is HTML, display the results with HTML
        ResponseFormat responseFormat = RequestUtil.getAdminRequest(request).getResponseFormat();
        if(responseFormat == ResponseFormat.HTML) {
            request.setAttribute(RequestScopeAttributes.ERROR_REPORTS_COUNTER,
                            new Long(ErrorReportsCounter.getTotalCounter(counterList)));
            request.setAttribute(RequestScopeAttributes.ERROR_REPORTS_COUNTERS, counterList);
            getServletContext().getRequestDispatcher(STRINGS[13]).forward(request, response);

            if(!singlePassMode) {
                return;
            }
        }
        JSONObject resp = ErrorReportsCounter.combinedResult(counterList);
        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resp);
    }

    /**
     * Applies the log settings given in the request to the request's log config and persists them.
     */
    private void applyLogSettings(HttpServletRequest request) throws Exception {
        // Test mode flag.
        boolean singlePass = singlePassMode;

        // Collect log settings form.
        String locationStr = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[24], request);
        String logLevelStr = RequestUtil.getParameterIgnoreCase(STRINGS[31], request);
        Integer maxLogAge = RequestUtil.getIntegerParameterIgnoreCase(STRINGS[38], request);
        Integer maxReportCount = RequestUtil.getIntegerParameterIgnoreCase(STRINGS[33], request);
        String usageMetering = RequestUtil.getParameterIgnoreCase(STRINGS[37], request);
        boolean removeUsageMeteringEnabled = RequestUtil.getParameterIgnoreCase(STRINGS[34],
                        request) != null;
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        // Collect log settings config.
        LogConfig logSettings = (LogConfig) request.getAttribute(RequestScopeAttributes.LOG_SETTINGS);

        // Nothing to apply without a location.
        if(locationStr == null) {
            return;
        }

        // Validate the log location.
        LogManager logMgr = new LogManager();
        if(logMgr.validateLogLocation(locationStr)) {
            logSettings.setLogDir(locationStr);
            if(singlePass) {
                adminRequest.addMessage(AdminRestLogCode.LOG_LOCATION_INVALID.params(locationStr).message());
            }
        } else {
            adminRequest.addMessage(AdminRestLogCode.LOG_LOCATION_INVALID.params(locationStr).message());
        }

        // Apply log level if present and changed.
        if(logLevelStr != null) {
            Level logLevel = Level.valueOf(logLevelStr);
            if(logLevel != logSettings.getLogLevel()) {
                logSettings.setLogLevel(logLevel);
            }
        }

        // Apply max log age if present and changed.
        if(maxLogAge != null && maxLogAge.intValue() != logSettings.getMaxLogFileAge()) {
            logSettings.setMaxLogFileAge(maxLogAge);
        }

        // Apply max report count if present and changed.
        if(maxReportCount != null && maxReportCount.intValue() != logSettings.getMaxErrReportFileCount()) {
            logSettings.setMaxErrReportFileCount(maxReportCount);
        }

        // Apply usage metering if present.
        if(usageMetering != null) {
            String enabled = (usageMetering.equalsIgnoreCase(STRINGS[39]) || usageMetering.equalsIgnoreCase(STRINGS[35])
                            || usageMetering.equalsIgnoreCase(STRINGS[32])) && !singlePass ? STRINGS[32] : STRINGS[36];
            logSettings.setUsageMeteringEnabled(Boolean.parseBoolean(enabled));
        }
        if(usageMetering == null || singlePass) {
            if(removeUsageMeteringEnabled) {
                logSettings.setUsageMeteringEnabled(false);
                if(singlePass) {
                    // Default usage metering value.
                    boolean defaultUsageMeteringEnabled = LoggerFactory
                                    .getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                                                    PathFinder.getDefaultStatsDir()).getConfig().isUsageMeteringEnabled();
                    logSettings.setUsageMeteringEnabled(defaultUsageMeteringEnabled);
                }
            } else {
                // Default usage metering value.
                boolean defaultUsageMeteringEnabled = LoggerFactory
                                .getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                                                PathFinder.getDefaultStatsDir()).getConfig().isUsageMeteringEnabled();
                logSettings.setUsageMeteringEnabled(defaultUsageMeteringEnabled);
            }
        }

        // Stop if any setting was invalid.
        if(adminRequest.hasMessages()) {
            return;
        }

        // Persist the changed settings.
        try {
            if(isLocalRequest(request)) {
                logMgr.updateLogSettingsLocal(logSettings);
                if(!singlePass) {
                    return;
                }
            }
            logMgr.updateLogSettings(logSettings);
        } catch(AdminException ae) {
            adminRequest.addMessage(ae.getLocalizedMessage());
        }
    }

    /**
     * Renders the log query results as an HTML page, an XML string or a JSON object.
     */
    private void renderQueryResults(HttpServletRequest request, HttpServletResponse response,
                    LogQueryResponse queryResponse) throws Exception {
        // Test mode flag.
        boolean singlePass = singlePassMode;

        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        String resp = "";
        if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            request.setAttribute(STRINGS[28], queryResponse.getMessages());
            getServletContext().getRequestDispatcher(STRINGS[29]).forward(request, response);
            return;
        } else if(adminRequest.getResponseFormat() == ResponseFormat.XML) {
            resp += STRINGS[27] + System.getProperty(STRINGS[26]);
            for(LogMessage message : queryResponse.getMessages()) {
                resp += message.toString();
                if(singlePass) {
                    break;
                }
            }
            resp += STRINGS[30];
            request.setAttribute(RequestScopeAttributes.XML_RESPONSE_STRING, resp);
            return;
        }

        JSONObject jsonOut = queryResponse.toJSONObject();
        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonOut);
    }

    private void showLogSettings(HttpServletRequest request, HttpServletResponse response) throws Exception,
                    ServletException, IOException {
        // Show an HTML page or JSON object to the user containing the log settings
        // if an HTML request, show the HTML page and return
        if(RequestUtil.getAdminRequest(request).getResponseFormat() == ResponseFormat.HTML) {
            getServletContext().getRequestDispatcher(STRINGS[2]).forward(request, response);

            // unless the flag is set, stop after forwarding
            if(!singlePassMode) {
                return;
            }
        }

        // return the JSON object to the user
        // start building the JSON object
        JSONObject json = new JSONObject();
        LogConfig settings = (LogConfig) request.getAttribute(RequestScopeAttributes.LOG_SETTINGS);
        JSONObject settingsJSON = settings.toJSON();
        json.put(STRINGS[3], settingsJSON);

        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
    }

    /**
     * Returns the fully qualified names of all services in all folders, or an empty array on errors.
     */
    private String[] listServiceNames(AdminRequest adminReq) {
        // Test mode flag.
        boolean singlePass = singlePassMode;

        String serviceNameStrings[];
        try {
            ServiceManager serviceManager = SiteManager.getInstance().getServiceManager();
            List<String> serviceNames = new ArrayList<String>();
            for(Folder folder : serviceManager.getAllFolders()) {
                String folderName = folder.getName();
                Service services[] = null;
                if(SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
                    services = serviceManager.getAllServicesInFederatedMode(folderName, adminReq.getPrivilege(), null);
                } else {
                    services = serviceManager.getAllServices(folderName);
                }
                for(Service service : services) {
                    String serviceName = service.toFQServiceName(folderName).toString();
                    serviceNames.add(serviceName);
                    if(singlePass) {
                        break;
                    }
                }
                if(singlePass) {
                    break;
                }
            }
            serviceNameStrings = new String[serviceNames.size()];
            serviceNameStrings = serviceNames.toArray(serviceNameStrings);
        } catch(AdminException e) {
            serviceNameStrings = new String[0];
        }
        return serviceNameStrings;
    }

    /**
     * Returns a list of all machine names in this site.
     * <p>
     * This method is only used in context of showing number of error reports in the html page.
     * 
     * @param request The input request.
     * @return List of all machine names in this site.
     */
    private List<String> listMachineNames(HttpServletRequest request) {
        // Test mode flag.
        boolean singlePass = singlePassMode;

        List<String> machineNames = new ArrayList<String>();
        Logger filelogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                        PathFinder.getDefaultStatsDir());
        String localhost = "";
        try {
            localhost = AGSIPUtil.getFQLocalHost();
        } catch(Exception e) {
            filelogger.debug(STRINGS[21]);
        }
        try {
            if(isLocalRequest(request)) {
                machineNames.add(localhost);
                if(!singlePass) {
                    return machineNames;
                }
            }
            ServerMachine machines[] = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
            for(ServerMachine machine : machines) {
                machineNames.add(machine.getMachineName());
                if(singlePass) {
                    return machineNames;
                }
            }
        } catch(AdminException e) {
            machineNames.add(localhost);
            try {
                RequestUtil.getAdminRequest(request).addMessage(e.getMessage());
            } catch(Exception e1) {
                filelogger.debug(STRINGS[22]);
            }
        }
        return machineNames;
    }

    /**
     * Returns a list of all machine names in this site.
     * <p>
     * This method is only used in context of showing logs in the HTML page with a filter for machine name.
     * 
     * @param request The input request.
     * @return List of all machine names in this site.
     */
    private List<String> listAllMachineNames(HttpServletRequest request) {
        // Test mode flag.
        boolean singlePass = singlePassMode;

        // Use a sorted set to keep the machine names unique.
        Set<String> machines = new TreeSet<String>();

        // Include local host.
        Logger filelogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                        PathFinder.getDefaultStatsDir());
        String localhost = "";
        try {
            localhost = AGSIPUtil.getFQLocalHost();
        } catch(Exception e) {
            // If unable to determine local host, keep going.
            filelogger.debug(STRINGS[21]);
        }
        try {
            if(isLocalRequest(request)) {
                machines.add(localhost);
                if(!singlePass) {
                    // Return just the local host.
                    return new ArrayList<String>(machines);
                }
            }

            // Get all server machines in this site.
            ServerMachine serverEntity[] = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
            for(ServerMachine se : serverEntity) {
                machines.add(se.getMachineName());
                if(singlePass) {
                    break;
                }
            }

            // Get all data store machines in this site.
            try {
                List<DataItem> egdbDataStores = LogManager.getEGDBItemByDataStoreProvider();
                if(egdbDataStores.size() > 0) {
                    for(Iterator<DataItem> iterator = egdbDataStores.iterator(); iterator.hasNext();) {
                        DataItem store = iterator.next();
                        machines.add(DataspaceManager.getPrimaryMachine(store));
                        if(DataspaceManager.getStandbyMachine(store) != null) {
                            machines.add(DataspaceManager.getStandbyMachine(store));
                        }
                        if(singlePass) {
                            break;
                        }
                    }
                }
            } catch(Exception e) {
                filelogger.debug(e);
            }
        } catch(AdminException e) {
            machines.add(localhost);
            try {
                RequestUtil.getAdminRequest(request).addMessage(e.getMessage());
            } catch(Exception e1) {
                filelogger.debug(STRINGS[22]);
            }
        }
        return new ArrayList<String>(machines);
    }

}
