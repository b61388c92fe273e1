/*
 * Serves the admin system-properties resource using a SystemManager that init fetches once from
 * SiteManager. A request with no further URI tokens returns the current SystemProperties, as an
 * HTML page or as the JSON response attribute. A single recognised token instead runs
 * updateProperties, which requires a logged-in administrator and a POST. It parses and validates
 * the submitted JSON, stores it, and then clears the REST and SOAP configuration caches. Page
 * paths, the operation name and the parameter name come from lookupStrings, filled by the static
 * initializer.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PropertiesServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private SystemManager systemManager = null;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        try {
            // Wrapping the failure in ServletException keeps the servlet out of service instead of
            // leaving systemManager null.
            systemManager = SiteManager.getInstance().getSystemManager();
        } catch (Exception exception) {
            throw new ServletException(exception);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
            SystemProperties systemProperties = systemManager.getProperties();
            // The current properties are loaded and placed on the request before routing, so the
            // HTML page and the update path can both read them.
            request.setAttribute(RequestScopeAttributes.SYSTEM_PROPERTIES, systemProperties);

            List tokens = adminRequest.getURITokens();
            if (tokens.size() == 0) {
                ResponseFormat responseFormat = adminRequest.getResponseFormat();
                if (responseFormat == ResponseFormat.HTML) {
                    RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(lookupStrings[3]);
                    dispatcher.forward(request, response);
                } else {
                    // For formats other than HTML, only the JSON_RESPONSE attribute is set; this
                    // method writes nothing to the response itself.
                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, systemProperties);
                }
            } else {
                String token = (String) tokens.remove(0);
                // Only lookupStrings[1] is accepted as a sub-resource, compared
                // case-insensitively; any other token is reported as not found.
                if (token.equalsIgnoreCase(lookupStrings[1])) {
                    updateProperties(request, response);
                } else {
                    AdminMacros.throwResourceNotFoundException(token);
                }
            }
        } catch (Exception exception) {
            throw new ServletException(exception);
        }
    }

    private void updateProperties(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String templatePagePath = lookupStrings[0];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        // A caller who is not a logged-in admin gets the same not-found error as an unknown token,
        // with lookupStrings[1] as the resource name.
        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(lookupStrings[1]);
        }

        // A false result from postOnlyOperation ends the update before any parameter is read or
        // any property changes.
        if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), templatePagePath, null)) {
            return;
        }

        String propertiesAsJSON = null;
        try {
            propertiesAsJSON = RequestUtil.getRequiredParameterIgnoreCase(lookupStrings[2], request);
            // Any messages recorded by this point are sent back and stop the update before the
            // JSON is parsed.
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), templatePagePath)) {
                return;
            }

            // Parsing and validation both run before setProperties; an AdminException from any of
            // the three becomes a message below, while other exception types propagate to service
            // and become a ServletException.
            SystemProperties systemProperties = new SystemProperties(propertiesAsJSON);
            systemProperties.validate();
            systemManager.setProperties(systemProperties);

            // The caches are cleared only after setProperties returns without throwing.
            RestConfigManager.clearRestCache(null, null, null);
            SoapConfigManager.clearSoapCache();
        } catch (AdminException exception) {
            adminRequest.addMessage(exception.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), templatePagePath)) {
                return;
            }
        }

        ResponseFormat responseFormat = adminRequest.getResponseFormat();
        // On success, HTML clients are redirected to the parent resource, and other clients get a
        // JSON success with a null payload.
        if (responseFormat == ResponseFormat.HTML) {
            AdminMacros.redirectToParent(request, response);
        } else {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }

    /**
     * Four strings: the update template (0), the properties page (3), the update token (1) and the
     * request parameter holding the JSON (2).
     */
    private static final String lookupStrings[];
    static {
        String as[];
        int i = (as = new String[4]).length;
        int j = 0;
        String s = "";
        for (;;) {
            char ac[] = s.toCharArray();
            // Uses the same position-keyed XOR as PlatformServicesServlet but with keys 49, 21, 2,
            // 44 and 95; for example, index 6 gives 6 % 5 = 1 and so key 21.
            for (int l = 0; l < ac.length; l++)
                ac[l] ^= l % 5 <= 0 ? 49 : l % 5 <= 1 ? 21 : l % 5 <= 2 ? 2 : l % 5 <= 3 ? 44 : 95;

            s = new String(ac);
            s = s.intern();
            as[j] = s;
            if (--i <= 0)
                break;
            // j steps through 0, 1, 2 and 3; because i starts at 4, the loop stores slot 3 and
            // exits before the switch would need a case for j = 3.
            switch (j) {
            case 1:
                j = 2;
                s = "";
                break;
            case 2:
                j = 3;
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
