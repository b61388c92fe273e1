/*
 * Serves an admin REST resource that reads and edits the handler configuration map held by
 * RestConfigManager. service looks at the request's URI tokens. With no tokens it calls
 * showConfig, which loads the map, stores it as a request attribute, then forwards to a page for
 * HTML or sets a JSON response. A single recognised command token calls updateConfig, which
 * requires a POST, overwrites eight entries from request parameters and writes the whole map back.
 * Any other token raises ResourceNotFoundException, and every exception leaving service is wrapped
 * in a ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HandlersRestServicesDirectoryServlet extends HttpServlet {

    private static final long serialVersionUID = 1l;
    
    /**
     * Lookup table shared by all requests, filled once in the static block below. Its entries are
     * used by index as command names, parameter keys, page paths and message fragments.
     */
    private static final String[] decodedStrings;
    static {
        // strings are kept XOR-encoded and decoded once when the class is loaded
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        int[] key = {18, 77, 18, 36, 121};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                // Each char is XORed with the key entry at pos mod 5, so the five-value key
                // repeats along the string; for example, position 7 uses key[2].
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            // Interning lets equal decoded strings share a single instance.
            decoded[index] = new String(chars).intern();
        }
        decodedStrings = decoded;
    }
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    /**
     * service is overridden rather than doGet/doPost, so every HTTP method reaches the same
     * routing.
     */
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
            List<String> uriTokens = adminRequest.getURITokens();
            if (uriTokens.size() == 0) {
                // show config page
                showConfig(req, resp);
                return;
            }
            String cmd = "";
            if (uriTokens.size() > 0) {
                cmd = uriTokens.remove(0);
            }
            // Only one command is recognised, and it is matched without regard to case.
            if (cmd.equalsIgnoreCase(decodedStrings[6])) {
                // edit the services dir config properties
                updateConfig(req, resp);
                return;
            }
            // The message is built from a prefix, the unmatched command and a suffix.
            throw new ResourceNotFoundException(decodedStrings[5] + cmd + decodedStrings[7]);
        } catch(Exception ex) {
            // This also wraps the ResourceNotFoundException thrown above, so callers always see a
            // ServletException with the original as its cause.
            throw new ServletException(ex);
        }
    }
    /**
     * Reads the current map, lets postOnlyOperation decide whether this is a writable POST, then
     * merges the request parameters into the map and saves it. On success, HTML clients are
     * redirected to the parent resource and other formats get a JSON success marker.
     */
    private void updateConfig(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String redirectPage = decodedStrings[15];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(decodedStrings[6]);
        }
        try {
            Map<String,String> servicesDirProps = RestConfigManager.getHandlerConfigParams();
            // The map is put on the request before the POST check, so it is available to whatever
            // postOnlyOperation sends when it returns false.
            req.setAttribute(RequestScopeAttributes.SERVICESDIRECTORY_CONFIG, servicesDirProps);
            // A false result ends the method before any parameter is read or any setting is saved.
            if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), redirectPage, null)) {
                return;
            }
            // This parameter is optional, unlike the seven read below.
            String disableServicesDir = RequestUtil.getParameterIgnoreCase(decodedStrings[11], req);
            boolean disableArcObjectsServices = false;
            // The flag becomes true only when the value matches decodedStrings[2]. The other three
            // accepted values, an unknown value or an absent parameter all leave it false.
            if (disableServicesDir != null && disableServicesDir.length() > 0) {
                if (disableServicesDir.equalsIgnoreCase(decodedStrings[9]) || disableServicesDir.equalsIgnoreCase(decodedStrings[18]) ||
                    disableServicesDir.equalsIgnoreCase(decodedStrings[2]) || disableServicesDir.equalsIgnoreCase(decodedStrings[16])) {
                    disableArcObjectsServices = disableServicesDir.equalsIgnoreCase(decodedStrings[2]);
                }
            }
            // These seven are read before any put, so if one of these calls throws, the map has
            // not been modified and setHandlerConfigParams is never reached.
            String servicesDirectoryEnabled = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[19], req);
            String servicesDirectoryDir = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[12], req);
            String wemVirtualDirectory = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[13], req);
            String wemConfigVirtualDirectory = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[14], req);
            String maxReconnectAttempts = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[8], req);
            String reconnectInterval = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[17], req);
            String logIntervalsServicesPackage = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[10], req);
            
            // Values are trimmed and stored under the same keys they were read by, so a value of "
            // 5 " is saved as "5".
            servicesDirProps.put(decodedStrings[19], servicesDirectoryEnabled.trim());
            servicesDirProps.put(decodedStrings[12], servicesDirectoryDir.trim());
            servicesDirProps.put(decodedStrings[13], wemVirtualDirectory.trim());
            servicesDirProps.put(decodedStrings[14], wemConfigVirtualDirectory.trim());
            servicesDirProps.put(decodedStrings[8], maxReconnectAttempts.trim());
            servicesDirProps.put(decodedStrings[17], reconnectInterval.trim());
            servicesDirProps.put(decodedStrings[10], logIntervalsServicesPackage.trim());
            // The flag is stored as the string "true" or "false".
            servicesDirProps.put(decodedStrings[0], String.valueOf(disableArcObjectsServices));
            // The full map is passed back, including entries this method did not touch.
            RestConfigManager.setHandlerConfigParams(servicesDirProps);
        } catch(AdminException ex) {
            adminRequest.addMessage(ex.getMessage());
            // return to requested URI if we are displaying HTML and have messages set
            if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), redirectPage)) {
                return;
            }
        }
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            AdminMacros.redirectToParent(req, resp);
        } else {
            AdminMacros.setJSONResponseSuccess(null, req);
        }
    }
    
    /**
     * Returns the current handler configuration, as a forwarded page for HTML or as a JSON request
     * attribute for other formats.
     */
    private void showConfig(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String redirectPage = decodedStrings[1];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(decodedStrings[4]);
        }
        // This empty map is replaced by the fetched one unless getHandlerConfigParams throws.
        Map<String,String> servicesDirProps = new HashMap<String,String>();
        try {
            servicesDirProps = RestConfigManager.getHandlerConfigParams();
            req.setAttribute(RequestScopeAttributes.SERVICESDIRECTORY_CONFIG, servicesDirProps);
            // Always true when called from service, which only calls this method with no tokens.
            // In that case every path without an exception returns inside this block, so the code
            // after the try runs only after an AdminException.
            if (adminRequest.getURITokens().size() == 0) {
                if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                    getServletContext().getRequestDispatcher(decodedStrings[3]).forward(req, resp);
                    return;
                }
                else {
                    JSONObject json = null;
                    // A null map gives a JSON object with one default entry instead of failing.
                    if (servicesDirProps != null) {
                        json = new JSONObject(servicesDirProps);
                    } else {
                        // default JSON response
                        json = new JSONObject().put(decodedStrings[0], decodedStrings[2]);
                    }
                    // The JSON is not written to resp here; it is only placed on the request.
                    req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                    return;
                }
            }
        } catch(AdminException ex) {
            adminRequest.addMessage(ex.getMessage());
            // return to requested URI if we are displaying HTML and have messages set
            if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), redirectPage)) {
                return;
            }
        }
        // This is reached after an AdminException whose messages were not sent.
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            AdminMacros.redirectToParent(req, resp);
        }
        else {
            AdminMacros.setJSONResponseSuccess(null, req);
        }
    }
}
