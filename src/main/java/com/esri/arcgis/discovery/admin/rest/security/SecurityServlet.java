/*
 * Acts as the index of the admin security resource. With no path tokens it returns the names of
 * its five child resources (for JSON formats) or forwards to an HTML page. Otherwise it forwards
 * the request to the named servlet registered for the first token. init obtains the site's
 * SiteSecurityManager once. Each child name in the listing is the same string the router matches,
 * so adding a child means changing both the listing and the router.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned in init; remains null if init never ran or failed.
     */
    private SiteSecurityManager securityManager=null;

    /**
     * Twelve entries: five child tokens, five named-dispatcher targets, the JSON key for the
     * listing and the path of the HTML page.
     */
    private static final String[] STRINGS;

    // Decodes the XOR-encoded string table used by this servlet.
    static {
        // Twelve slots, one per entry read in service.
        String[] decoded = new String[12];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        // Starting next at -1 sends the first value through the default arm into slot 0; each
        // later pass stores into the next slot, so the slots fill in order from 0 to 11.
        int next = -1;
        outer: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // Buffers of at most one character start by rewriting; longer ones start at the end
            // check, which switches to rewriting while pos is below limit.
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
                        // The key repeats with a period of five over the character position.
                        switch (pos % 5) {
                            case 0:
                                key = 18;
                                break;
                            case 1:
                                key = 47;
                                break;
                            case 2:
                                key = 79;
                                break;
                            case 3:
                                key = 21;
                                break;
                            default:
                                key = 107;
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
                    state = 1;
                    continue;
                }
                // At the end of the buffer, the value is interned and stored, and the switch
                // prepares the next slot.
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
                            target = decoded;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue outer;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            next = 10;
                            continue outer;
                        case 10:
                            target[index] = value;
                            // The twelfth value completes the table and is the only assignment to
                            // the static final STRINGS, ending the loop.
                            STRINGS = decoded;
                            break outer;
                        default:
                            // Taken only on the first pass, with current at -1.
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
        // super.init stores the config that getServletContext later reads in service.
        super.init(config);
    try {
        securityManager=SiteManager.getInstance().getSecurityManager();
    }catch (Exception e) {
        throw new ServletException(e);
    }

    }

    /**
     * Every HTTP method takes the same route; this servlet only lists and forwards, and leaves
     * operations to its children.
     */
    @Override
    protected void service(HttpServletRequest request,HttpServletResponse response)throws ServletException, IOException {
        JSONObject jsonResponse=null;
        try {
            AdminRequest adminRequest=RequestUtil.getAdminRequest(request);
            // No tokens means the security resource itself was requested.
            if (adminRequest.getURITokens().size()==0) {
                switch (adminRequest.getResponseFormat()) {
                case JSONP:
                case JSON:
                case PJSON:
                    jsonResponse=new JSONObject();
                    JSONArray nestedResources=new JSONArray();
                    // The listing order set here is the order clients see; it is separate from the
                    // matching order below.
                    nestedResources.put(STRINGS[9]);
                    nestedResources.put(STRINGS[5]);
                    nestedResources.put(STRINGS[7]);
                    nestedResources.put(STRINGS[2]);
                    nestedResources.put(STRINGS[11]);
                    // The array goes under the key STRINGS[8] and is left in the JSON_RESPONSE
                    // attribute; this servlet writes nothing here.
                    jsonResponse.put(STRINGS[8],nestedResources);
                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,jsonResponse);
                    return;
                default:
                    // Any non-JSON format gets the HTML page at path STRINGS[10].
                    getServletContext().getRequestDispatcher(STRINGS[10]).forward(request,response);
                    return;
                }
            }

            // remove(0) changes the token list, so anything that later reads this AdminRequest
            // sees only the tokens after this one.
            String token=adminRequest.getURITokens().remove(0);
            if (STRINGS[9].equalsIgnoreCase(token)) {
                // Each child token maps to exactly one named servlet; matching is
                // case-insensitive, and the forward passes on the same request and response
                // objects.
                getServletContext().getNamedDispatcher(STRINGS[1]).forward(request,response);
            }
            else if (STRINGS[5].equalsIgnoreCase(token)) {
                getServletContext().getNamedDispatcher(STRINGS[0]).forward(request,response);
            }
            else if (STRINGS[7].equalsIgnoreCase(token)) {
                getServletContext().getNamedDispatcher(STRINGS[4]).forward(request,response);
            }
            else if (STRINGS[2].equalsIgnoreCase(token)) {
                getServletContext().getNamedDispatcher(STRINGS[6]).forward(request,response);
            }
            else if (STRINGS[11].equalsIgnoreCase(token)) {
                getServletContext().getNamedDispatcher(STRINGS[3]).forward(request,response);
            }
            else {
                // A token that matches no child is passed on as a not-found resource.
                AdminMacros.throwResourceNotFoundException(token);
            }
        }
        catch (Exception e) {
            // All failures, including those raised inside a forwarded servlet, reach the container
            // wrapped in ServletException.
            throw new ServletException(e);
        }
    }

}
