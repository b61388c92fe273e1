/*
 * Serves the admin REST resource for one server machine, which RequestUtil takes from the request.
 * service looks up the machine's config and stores it as a request attribute. It then either
 * renders the machine itself, as a JSON object or a forwarded view, or removes the first URI token
 * and dispatches it to a status, forward, unregister, edit, start or stop handler. The edit,
 * start, stop and unregister handlers follow one pattern: require a logged-in admin, act only when
 * postOnlyOperation allows, turn AdminException messages into the page's message display, then
 * redirect for HTML or record JSON success. init must run before service, since it sets both
 * managers.
 */
package com.esri.arcgis.discovery.admin.rest.machines;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.rest.util.TomcatController;
import com.esri.arcgis.discovery.admin.rest.util.TomcatControllerFactory;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerMachineServlet extends HttpServlet implements Servlet {
    private static final long serialVersionUID = 1L;
    /**
     * Both managers stay null until init runs, and service and the handlers dereference them
     * without checks.
     */
    private ServerMachineManager machineManager = null;
    private SiteManager siteManager = null;
    /**
     * Read only by unregister: when it is 0, an HTML unregister on an unconfigured site stops
     * after the great-grandparent redirect, and any other value lets it go on to the grandparent
     * redirect as well. Being public and static, it is shared by all instances.
     */
    public static int redirectSkip = 0;
    /**
     * Filled by the static initializer, and each index has a fixed role: 0 and 1 are the stop
     * operation token and its page, 3 and 2 the start pair, 4 and 13 the edit pair, 8 and 18
     * unregister, 11 and 19 status.
     */
    private static final String[] strings;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init must come first, because the handlers rely on getServletContext, which reads
        // the stored config.
        super.init(config);
        // Any failure getting the singleton or its machine manager is wrapped in a
        // ServletException, so the container does not put the servlet into service.
        try {
            this.siteManager = SiteManager.getInstance();
            this.machineManager = this.siteManager.getServerMachineManager();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
            ServerMachine machine = RequestUtil.getServerMachine(request);
            // The config is fetched and stored before dispatch, so every operation handler and
            // forwarded page can read MACHINE_CONFIG.
            ServerMachineConfig config = this.machineManager.getServerMachineConfig(machine.getMachineName());
            request.setAttribute(RequestScopeAttributes.MACHINE_CONFIG, config);
            // No remaining tokens means the request targets the machine itself.
            if (adminRequest.getURITokens().size() == 0) {
                switch(adminRequest.getResponseFormat()) {
                case JSON:
                case PJSON:
                    // The config's JSON gets three more fields (admin URL, configured state and
                    // synchronize flag) under keys strings[5], [12] and [7]. The object is left as
                    // the JSON_RESPONSE attribute, and nothing is written to the response here.
                    JSONObject object = ServerMachineConfig.toJSON(config);
                    object.put(strings[5], machine.getAdminURL());
                    object.put(strings[12], machine.getConfiguredState());
                    object.put(strings[7], machine.shouldSynchronize());
                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, object);
                    return;
                default:
                    // Other formats forward to the view at strings[6].
                    this.getServletContext().getRequestDispatcher(strings[6]).forward(request, response);
                    return;
                }
            } else {
                // remove(0) consumes the token from the shared list, so the handlers and forwarded
                // targets see only the tokens after it.
                String operation = adminRequest.getURITokens().remove(0);
                // Matching is case-insensitive and tried in this order, and the first match wins.
                if (operation.equalsIgnoreCase(strings[11])) {
                    this.showStatus(request, response);
                } else if (operation.equalsIgnoreCase(strings[10])) {
                    // The strings[10] operation is not handled here but forwarded to the servlet
                    // named by strings[9].
                    this.getServletContext().getNamedDispatcher(strings[9]).forward(request, response);
                } else if (strings[8].equalsIgnoreCase(operation)) {
                    this.unregister(request, response);
                } else if (strings[4].equalsIgnoreCase(operation)) {
                    this.editMachine(request, response);
                } else if (strings[3].equalsIgnoreCase(operation)) {
                    this.startMachine(request, response);
                } else if (strings[0].equalsIgnoreCase(operation)) {
                    this.stopMachine(request, response);
                } else {
                    // Unknown tokens get not-found handling, and the login checks in the handlers
                    // reuse this same call for non-admins.
                    AdminMacros.throwResourceNotFoundException(operation);
                }

            }
        } catch (Exception e) {
            // Any Exception, including an AdminException from the lookups above, is wrapped so the
            // container sees a ServletException.
            throw new ServletException(e);
        }
    }

    private void showStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String statusPage = strings[19];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        ServerMachine machine = RequestUtil.getServerMachine(request);
        // Status has no login check, unlike the edit, start, stop and unregister operations.
        Status status = this.machineManager.getServerMachineStatus(machine.getMachineName());
        switch(adminRequest.getResponseFormat()) {
        case JSON:
        case PJSON:
            JSONObject object = Status.toJSON(status);
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, object);
            break;
        default:
            // For HTML, the Status object goes into the STATUS attribute for the page at
            // strings[19].
            request.setAttribute(RequestScopeAttributes.STATUS, status);
            this.getServletContext().getRequestDispatcher(statusPage).forward(request, response);
        }

    }

    private void unregister(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String unregisterPage = strings[18];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(strings[8]);
        }

        ServerMachine machine = RequestUtil.getServerMachine(request);
        // The operation runs only when postOnlyOperation returns true, and unregisterPage is
        // handed to it along with the context.
        if (AdminMacros.postOnlyOperation(request, response, this.getServletContext(), unregisterPage, null)) {
            try {
                // The SSL flag is read before the machine is unregistered and decides whether the
                // three controller requests below are sent.
                boolean sslEnabled = this.siteManager.getConfigStore().getSecurityConfig().isSslEnabled();
                this.machineManager.unregisterServerMachine(machine.getMachineName());
                if (!sslEnabled) {
                    TomcatController controller = TomcatControllerFactory.getInstance();
                    // Each call pairs a different first argument (strings[14], [15], [16]) with
                    // the shared strings[17] and the response format's name.
                    controller.processRequest(strings[14], strings[17], adminRequest.getResponseFormat().toString());
                    controller.processRequest(strings[15], strings[17], adminRequest.getResponseFormat().toString());
                    controller.processRequest(strings[16], strings[17], adminRequest.getResponseFormat().toString());
                }
            } catch (AdminException e) {
                adminRequest.addMessage(e.getMessage());
                if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), unregisterPage)) {
                    return;
                }
            }

            if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                // For HTML, a site that is no longer configured after the unregister sends the
                // client three levels up instead of two (see redirectSkip).
                if (!SiteManager.getInstance().isSiteConfigured()) {
                    AdminMacros.redirectToGreatGrandParent(request, response);
                    if (redirectSkip == 0) {
                        return;
                    }
                }

                AdminMacros.redirectToGrandParent(request, response);
            } else {
                // Non-HTML formats record success with no payload.
                AdminMacros.setJSONResponseSuccess(null, request);
            }

        }
    }

    private void editMachine(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String editPage = strings[13];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(strings[4]);
        }

        if (AdminMacros.postOnlyOperation(request, response, this.getServletContext(), editPage, null)) {
            try {
                // The config is built and checked for messages before the machine, so config
                // validation errors stop the request before the machine is parsed.
                ServerMachineConfig config = AdminMacros.buildServerMachineConfigFromRequest(request);
                if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), editPage)) {
                    return;
                }

                // The machine passed to editServerMachine is built from the request, not taken
                // from RequestUtil.getServerMachine as in the other handlers.
                ServerMachine machine = AdminMacros.buildServerMachineFromRequest(request);
                if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), editPage)) {
                    return;
                }

                this.machineManager.editServerMachine(machine, config);
            } catch (AdminException e) {
                adminRequest.addMessage(e.getMessage());
                if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), editPage)) {
                    return;
                }
            }

            if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                // HTML edits, starts and stops all redirect one level up.
                AdminMacros.redirectToParent(request, response);
            } else {
                AdminMacros.setJSONResponseSuccess(null, request);
            }

        }
    }

    private void startMachine(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String startPage = strings[2];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(strings[3]);
        }

        ServerMachine machine = RequestUtil.getServerMachine(request);
        if (AdminMacros.postOnlyOperation(request, response, this.getServletContext(), startPage, null)) {
            try {
                // The second argument is false for both start and stop.
                this.machineManager.startServerMachine(machine.getMachineName(), false);
            } catch (AdminException e) {
                adminRequest.addMessage(e.getMessage());
                if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), startPage)) {
                    return;
                }
            }

            if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                AdminMacros.redirectToParent(request, response);
            } else {
                AdminMacros.setJSONResponseSuccess(null, request);
            }

        }
    }

    private void stopMachine(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String stopPage = strings[1];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(strings[0]);
        }

        ServerMachine machine = RequestUtil.getServerMachine(request);
        if (AdminMacros.postOnlyOperation(request, response, this.getServletContext(), stopPage, null)) {
            try {
                this.machineManager.stopServerMachine(machine.getMachineName(), false);
            } catch (AdminException e) {
                adminRequest.addMessage(e.getMessage());
                if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), stopPage)) {
                    return;
                }
            }

            if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                AdminMacros.redirectToParent(request, response);
            } else {
                AdminMacros.setJSONResponseSuccess(null, request);
            }

        }
    }

    // Reverses the XOR encoding applied to the string table entries.
    private static String decode(String encoded) {
        // Each char is XORed with a mask chosen by its index mod 5, cycling 96, 11, 18, 61, 6. For
        // example, index 7 gives 7 % 5 = 2 and mask 18. XOR is its own inverse, so applying the
        // same cycle twice restores the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch(index % 5) {
            case 0:
                mask = 96;
                break;
            case 1:
                mask = 11;
                break;
            case 2:
                mask = 18;
                break;
            case 3:
                mask = 61;
                break;
            default:
                mask = 6;
            }
            chars[index] = (char)(chars[index] ^ mask);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    static {
        // Runs once when the class loads, so every entry is ready before init or service is
        // called.
        strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }
}
