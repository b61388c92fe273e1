/*
 * Serves the super-user account resource of the admin REST API. With no path tokens it reports
 * whether the super user is disabled; otherwise it consumes the first token and hands the request
 * to an update, enable or disable handler. init fetches the site's SiteSecurityManager once, and
 * all handlers act on the super user through it. Each handler follows the same sequence: an admin
 * check, the postOnlyOperationEx gate, the account change, then an HTML redirect or a JSON success
 * marker. Tokens, keys, operation names and dispatcher targets are read from the STRINGS table,
 * which is built once when the class is initialized.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PSAServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Set in init and shared by every request this servlet instance handles; it stays null until
     * init succeeds, so service depends on the container calling init first.
     */
    private SiteSecurityManager securityManager = null;

    /**
     * Indexed table filled by the static initializer; entries 0 to 9 are read below as URI tokens,
     * a default-parameter key, a JSON key, operation names and dispatcher targets.
     */
    private static final String[] STRINGS;

    // Decodes the XOR-encoded string table used by this servlet.
    static {
        // Ten slots, one for each index from 0 to 9 that the rest of the class reads.
        String[] decoded = new String[10];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        // next picks the switch arm for the value built on the following pass; starting at -1
        // sends the first value through the default arm into slot 0, after which the slots fill in
        // order up to 9.
        int next = -1;
        outer: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // A buffer of at most one character starts in the rewrite state; a longer one starts
            // at the end-of-buffer check, which switches to the rewrite state whenever pos has not
            // reached limit.
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // The per-character key repeats with a period of five over the character
                        // position.
                        switch (pos % 5) {
                            case 0:
                                key = 94;
                                break;
                            case 1:
                                key = 125;
                                break;
                            case 2:
                                key = 107;
                                break;
                            case 3:
                                key = 22;
                                break;
                            default:
                                key = 72;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    // After a character is rewritten, control returns to the end-of-buffer check,
                    // so the buffer alternates between one rewrite and one check.
                    state = 1;
                    continue;
                }
                // Once pos reaches the length, the rewritten buffer becomes an interned String,
                // and the switch on current stores it and prepares the next slot.
                if ((limit = limit) <= pos) {
                    String value = new String(buffer).intern();
                    int end = limit;
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue outer;
                        case 8:
                            target[index] = value;
                            // The tenth value completes the table; this is the single assignment
                            // to the static final STRINGS, and it ends the outer loop.
                            STRINGS = decoded;
                            break outer;
                        default:
                            // Reached only on the first pass, when current is -1; it fills slot 0
                            // and moves on to slot 1.
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init must run first because the handlers rely on getServletContext, which needs
        // the stored config.
        super.init(config);
        // If the security manager cannot be obtained, the failure is rethrown as ServletException,
        // so the servlet is not put into service.
        try {
            securityManager = SiteManager.getInstance().getSecurityManager();
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
    }

    /**
     * Overriding service sends every HTTP method through the same routing; each operation handler
     * enforces POST-only behaviour itself through postOnlyOperationEx.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        JSONObject jsonResponse=null;
        try
        {
            AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
            // An empty token list means the request addresses this resource itself rather than one
            // of its operations.
            if (adminRequest.getURITokens().size() == 0)
            {
                User user = securityManager.getConfigStore().getSuperUser();
                // The disabled flag is set as a request attribute before the format switch, so the
                // forwarded HTML page can read it as well.
                request.setAttribute(RequestScopeAttributes.PSA_DISABLED, user.isDisabled());
                // The three JSON flavours share one object left in the JSON_RESPONSE attribute,
                // and nothing is written here; any other format is forwarded to the path in
                // STRINGS[7].
                switch (adminRequest.getResponseFormat())
                {
                    case JSONP:
                    case JSON:
                    case PJSON:
                        jsonResponse=new JSONObject();
                        jsonResponse.put(STRINGS[6], user.isDisabled());
                        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
                        return;
                    default:
                        getServletContext().getRequestDispatcher(STRINGS[7]).forward(request, response);
                        return;
                }
            }
            // remove(0) consumes the token from the list. Matching is case-insensitive, and a
            // token that matches no operation is passed to throwResourceNotFoundException.
            String token = adminRequest.getURITokens().remove(0);
            if (STRINGS[3].equalsIgnoreCase(token))
            {
                updateSuperUser(request, response);
            }
            else if (STRINGS[4].equalsIgnoreCase(token))
            {
                enableSuperUser(request, response);
            }
            else if (STRINGS[8].equalsIgnoreCase(token))
            {
                disableSuperUser(request, response);
            }
            else
            {
                AdminMacros.throwResourceNotFoundException(token);
            }
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
    }

    /**
     * Replaces the super user's account attributes with values built from the request parameters.
     */
    private void updateSuperUser(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The operation name is passed to the form gate and to message sending, so both use the
        // same operation.
        String psaOpName = STRINGS[2];
        AdminRequest adminRequest=RequestUtil.getAdminRequest(request);
        // A caller who is not a logged-in admin is sent down the same not-found path as an unknown
        // token.
        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(STRINGS[3]);
        }
        String superusername = securityManager.getSuperUserName();
        // The current super-user name is supplied both as a request attribute and, under
        // STRINGS[1], as a default value for postOnlyOperationEx.
        request.setAttribute(RequestScopeAttributes.USERNAME, superusername);
        Map<String, String> defaults = new HashMap<String, String>();
        defaults.put(STRINGS[1], superusername);
        // A false result means postOnlyOperationEx has already handled the request, so the handler
        // must stop without writing more.
        if (!AdminMacros.postOnlyOperationEx(request, response, getServletContext(), psaOpName, defaults)) {
            return;
        }
        try
        {
            User newSuperuserAttribs = AdminMacros.buildUserFromRequest(request, true);
            // Any messages already on the request are sent before the update, so the account
            // changes only when none were recorded.
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), psaOpName))
            {
                return;
            }
            securityManager.updateSuperUserAccount(newSuperuserAttribs);
        }
        catch (Exception e)
        {
            // A failed update adds its message to the request; if sending it produces a response
            // the handler stops, otherwise it continues to the success path below.
            adminRequest.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), psaOpName))
            {
                return;
            }
        }
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
            // If the logged-in user is the super user just updated, the request is forwarded to
            // the servlet named STRINGS[0]; the parent redirect then runs only when
            // UsersServlet.stopAfterOne is true.
            if (superusername.equalsIgnoreCase(adminRequest.getLoggedInUser())) {
                getServletContext().getNamedDispatcher(STRINGS[0]).forward(request, response);
                if (!UsersServlet.stopAfterOne) {
                    return;
                }
            }
            AdminMacros.redirectToParent(request, response);
        }
        else
        {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }

    /**
     * Uses the same admin check, POST gate and message flow as updateSuperUser, with no defaults
     * map; the only change it makes is enableSuperUserAccount.
     */
    private void enableSuperUser(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String psaOpName = STRINGS[5];
        AdminRequest adminRequest=RequestUtil.getAdminRequest(request);
        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(STRINGS[4]);
        }
        if (!AdminMacros.postOnlyOperationEx(request, response, getServletContext(), psaOpName, null)) {
            return;
        }
        try
        {
            securityManager.enableSuperUserAccount();
        }
        catch (Exception e)
        {
            adminRequest.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), psaOpName))
            {
                return;
            }
        }
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
            AdminMacros.redirectToParent(request, response);
        }
        else
        {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }

    /**
     * Mirrors enableSuperUser but calls disableSuperUserAccount; its not-found token STRINGS[8] is
     * also the token service matches to reach this handler.
     */
    private void disableSuperUser(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String psaOpName = STRINGS[9];
        AdminRequest adminRequest=RequestUtil.getAdminRequest(request);
        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(STRINGS[8]);
        }
        if (!AdminMacros.postOnlyOperationEx(request, response, getServletContext(), psaOpName, null)) {
            return;
        }
        try
        {
            securityManager.disableSuperUserAccount();
        }
        catch (Exception e)
        {
            adminRequest.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), psaOpName))
            {
                return;
            }
        }
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
            AdminMacros.redirectToParent(request, response);
        }
        else
        {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }

}
