/*
 * Serves the admin platform-services resource by routing the URI tokens left on each request to a
 * list, show, status, start or stop handler backed by a PlatformServicesManager that init fetches
 * once from SiteManager. Each handler builds a JSONObject inside a try block and stores it as the
 * request's JSON_RESPONSE attribute. forwardOrSendResponse then either forwards to an HTML
 * template page or sends that JSON, depending on the request's response format. Exceptions raised
 * while building the JSON are caught and reported as admin messages by handleRequestError.
 * Template paths, a JSON key and the operation names all come from lookupStrings, which the static
 * initializer fills when the class loads.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceStatus;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlatformServicesServlet extends HttpServlet implements Servlet {

    private static final long serialVersionUID = 1L;

    /**
     * Set once in init and shared by every request thread; the handlers dereference it without a
     * null check, so init must have completed before service is called.
     */
    private PlatformServicesManager platformServicesManager = null;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        try {
            // A failure to obtain the manager is wrapped in ServletException, which the servlet
            // container treats as an unavailable servlet instead of serving requests with a null
            // manager.
            platformServicesManager = SiteManager.getInstance().getPlatformServicesManager();
        } catch (Exception exception) {
            throw new ServletException(exception);
        }
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
            // The token list is consumed with remove(0), so each branch sees only the tokens not
            // yet used; for example, tokens [id, x] give serviceId = id and then token = x, and
            // any tokens after the second are never examined.
            List tokens = adminRequest.getURITokens();
            // With no tokens the request targets the collection itself, so every service is
            // listed.
            if (tokens.size() == 0) {
                listPlatformServices(request, response);
            } else {
                String serviceId = (String) tokens.remove(0);
                // Exactly one token is taken as a service id.
                if (tokens.size() == 0) {
                    showPlatformService(request, response, serviceId);
                } else {
                    String token = (String) tokens.remove(0);
                    // The second token selects the operation by a case-insensitive match against
                    // entries 6, 7 and 8 of lookupStrings (status, start, stop); any other token
                    // goes to throwResourceNotFoundException with that token.
                    if (token.equalsIgnoreCase(lookupStrings[6]))
                        showPlatformServiceStatus(request, response, serviceId);
                    else
                        if (token.equalsIgnoreCase(lookupStrings[7]))
                            startPlatformService(request, response, serviceId);
                        else
                            if (token.equalsIgnoreCase(lookupStrings[8]))
                                stopPlatformService(request, response, serviceId);
                            else
                                AdminMacros.throwResourceNotFoundException(token);
                }
            }
        } catch (Exception exception) {
            // Any exception, including one from throwResourceNotFoundException or a failed
            // forward, reaches the container wrapped in a ServletException.
            throw new ServletException(exception);
        }
    }

    /**
     * Serializes each service returned by getServices into a JSON array, stores the array under
     * key lookupStrings[1], and renders the result with template lookupStrings[0].
     */
    private void listPlatformServices(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String templatePagePath = lookupStrings[0];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        try {
            JSONArray servicesJSONList = new JSONArray();
            List services = platformServicesManager.getServices();
            for (Iterator iterator = services.iterator(); iterator.hasNext();) {
                PlatformService service = (PlatformService) iterator.next();
                servicesJSONList.put(service.toJSON(new Object[0]));
            }

            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put(lookupStrings[1], servicesJSONList);
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
        } catch (Exception exception) {
            // After an error the early return prevents forwardOrSendResponse from running, because
            // JSON_RESPONSE was never set on this request.
            handleRequestError(exception, adminRequest, request, response, templatePagePath, adminRequest
                    .getResponseFormat());
            return;
        }
        forwardOrSendResponse(request, response, templatePagePath, adminRequest.getResponseFormat());
    }

    private void showPlatformService(HttpServletRequest request, HttpServletResponse response, String serviceId) throws Exception {
        String templatePagePath = lookupStrings[4];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        try {
            // If the manager throws for an unknown id, or returns null so that toJSON throws a
            // NullPointerException, the catch below reports the exception's message.
            PlatformService service = platformServicesManager.getServiceById(serviceId);

            JSONObject jsonResponse = service.toJSON(new Object[0]);
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
        } catch (Exception exception) {
            handleRequestError(exception, adminRequest, request, response, templatePagePath, adminRequest
                    .getResponseFormat());
            return;
        }
        forwardOrSendResponse(request, response, templatePagePath, adminRequest.getResponseFormat());
    }

    private void showPlatformServiceStatus(HttpServletRequest request, HttpServletResponse response, String serviceId) throws Exception {
        // The status view uses template lookupStrings[3]; the show view uses lookupStrings[4].
        String templatePagePath = lookupStrings[3];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        try {
            PlatformServiceStatus serviceStatus = platformServicesManager.getServiceStatusById(serviceId);
            JSONObject jsonResponse = serviceStatus.toJSON();
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
        } catch (Exception exception) {
            handleRequestError(exception, adminRequest, request, response, templatePagePath, adminRequest
                    .getResponseFormat());
            return;
        }
        forwardOrSendResponse(request, response, templatePagePath, adminRequest.getResponseFormat());
    }

    private void startPlatformService(HttpServletRequest request, HttpServletResponse response, String serviceId) throws Exception {
        String templatePagePath = lookupStrings[5];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        try {
            // The response carries the status object returned by startService, not the service
            // description that showPlatformService sends; the template is lookupStrings[5].
            PlatformServiceStatus serviceStatus = platformServicesManager.startService(serviceId);
            JSONObject jsonResponse = serviceStatus.toJSON();
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
        } catch (Exception exception) {
            handleRequestError(exception, adminRequest, request, response, templatePagePath, adminRequest
                    .getResponseFormat());
            return;
        }
        forwardOrSendResponse(request, response, templatePagePath, adminRequest.getResponseFormat());
    }

    private void stopPlatformService(HttpServletRequest request, HttpServletResponse response, String serviceId) throws Exception {
        String templatePagePath = lookupStrings[2];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        try {
            // Like start, this returns the status from stopService and renders it with template
            // lookupStrings[2].
            PlatformServiceStatus serviceStatus = platformServicesManager.stopService(serviceId);
            JSONObject jsonResponse = serviceStatus.toJSON();
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
        } catch (Exception exception) {
            handleRequestError(exception, adminRequest, request, response, templatePagePath, adminRequest
                    .getResponseFormat());
            return;
        }
        forwardOrSendResponse(request, response, templatePagePath, adminRequest.getResponseFormat());
    }

    /**
     * Callers must set JSON_RESPONSE first. HTML requests are forwarded to the template page with
     * the request attributes intact, and every other format sends that same attribute as a JSON
     * success body.
     */
    private void forwardOrSendResponse(HttpServletRequest request, HttpServletResponse response, String templatePagePath, ResponseFormat responseFormat) throws Exception {
        if (responseFormat == ResponseFormat.HTML) {
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(templatePagePath);
            dispatcher.forward(request, response);
        } else {
            JSONObject jsonResponse = (JSONObject) request.getAttribute(RequestScopeAttributes.JSON_RESPONSE);
            AdminMacros.sendJSONResponseSuccess(jsonResponse, request);
        }
    }

    private void handleRequestError(Exception exception, AdminRequest adminRequest, HttpServletRequest request, HttpServletResponse response, String templatePagePath, ResponseFormat responseFormat) throws Exception {
        // Records the exception's message on the admin request and hands rendering of the
        // accumulated messages to sendMessagesIfNotEmpty, using the handler's template page.
        adminRequest.addMessage(exception.getMessage());
        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), templatePagePath)) {
            return;
        }
    }

    private void doNothing() {
    }

    /**
     * Nine strings: template paths for list (0), stop (2), status (3), show (4) and start (5), the
     * JSON key for the list (1), and the operation tokens (6 to 8).
     */
    private static final String lookupStrings[];
    static {
        String as[];
        // i counts down the nine slots, and j is the slot being filled; the loop stops once i
        // reaches zero, right after slot 8 has been stored.
        int i = (as = new String[9]).length;
        int j = 0;
        String s = "";
        for (;;) {
            char ac[] = s.toCharArray();
            // Each character is XORed with a key chosen by its position modulo 5, cycling through
            // 71, 57, 6, 116 and 42; for example, index 7 gives 7 % 5 = 2 and so key 6, and index
            // 10 starts the cycle again with 71.
            for (int l = 0; l < ac.length; l++)
                ac[l] ^= l % 5 <= 0 ? 71 : l % 5 <= 1 ? 57 : l % 5 <= 2 ? 6 : l % 5 <= 3 ? 116 : 42;

            s = new String(ac);
            // Interning replaces the new string with the pooled instance, so equal entries share
            // one object.
            s = s.intern();
            as[j] = s;
            if (--i <= 0)
                break;
            // The switch moves j on by exactly one (0 to 1, and so on up to 7 to 8) and loads the
            // next source string for the following pass.
            switch (j) {
            case 1:
                j = 2;
                s = "";
                break;
            case 2:
                j = 3;
                s = "";
                break;
            case 3:
                j = 4;
                s = "";
                break;
            case 4:
                j = 5;
                s = "";
                break;
            case 5:
                j = 6;
                s = "";
                break;
            case 6:
                j = 7;
                s = "";
                break;
            case 7:
                j = 8;
                s = "";
                break;
            case 0:
                j = 1;
                s = "";
                break;
            }
        }

        lookupStrings = as;
    }
}
