/*
 * Handles an admin request that asks a Tomcat controller to act on a given URL and name, and
 * returns the controller's reply. init obtains the shared controller from its factory and fails
 * servlet start-up if none is available, so service can always use it. service checks that the
 * caller is a logged-in admin, enforces POST, validates both parameters, adds a path prefix to the
 * URL when it is missing, calls the controller, then renders the reply as HTML messages or a JSON
 * response. Failures after the admin request is built become a message to the caller; earlier ones
 * become a ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.local;

import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.rest.util.TomcatController;
import com.esri.arcgis.discovery.admin.rest.util.TomcatControllerFactory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TomcatControllerServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Built once per class from the default log, etc and stats directories, and shared by every
     * request.
     */
    private static final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    private static final String urlParam;
    private static final String nameParam;
    private static final String empty = "";
    public static final String CONTENT_TYPE_PLAIN = "";
    /**
     * Set only in init; service relies on it being non-null because init throws when the factory
     * gives nothing.
     */
    private TomcatController controller = null;
    private static final String pathPrefix;
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        
        try {
            controller = TomcatControllerFactory.getInstance();
        }catch (Exception e) {
            // The cause is kept so the container's start-up failure shows why the factory failed.
            throw new ServletException(AdminRestLogCode.TOMCAT_CONTROLLER_CANNOT_BE_INITIALIZED.message(), e);
        }
        // A null result is treated the same as a thrown factory failure.
        if (controller == null) {
            throw new ServletException(AdminRestLogCode.TOMCAT_CONTROLLER_CANNOT_BE_INITIALIZED.message());
        }
    }
    
    
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Name passed to the POST check and to message rendering so both refer to this operation.
        String operation = strings[8];
        // Instantiate request object
        AdminRequest adminRequest = null;
        
        String url = null;
        String name = null;
        String queryStr = null;
        
        try {            
            adminRequest = RequestUtil.getAdminRequest(request);
            // A non-admin caller gets a not-found exception; because adminRequest is already set,
            // the catch block turns it into a message rather than a ServletException.
            if( !adminRequest.isLoggedInAdmin() ){
                AdminMacros.throwResourceNotFoundException(strings[4]);
            }
            // A false result ends the request here, before any parameter is read or the controller
            // is called.
            if (!AdminMacros.postOnlyOperation(request,response,this.getServletContext(), operation, null))
            	return;
            
            url = request.getParameter(urlParam);
            name = request.getParameter(nameParam);
            queryStr = request.getParameter(empty);
            
            // Both parameters are checked before anything is sent, so a request missing both gets
            // both messages in one reply.
            if (isEmpty(name)) {
                logger.log(Level.WARNING, AdminRestLogCode.PARAMETER_INVALID.params(nameParam), new String[0]);
                adminRequest.addMessage(strings[3]);
            }
            if (isEmpty(url)) {
                logger.log(Level.WARNING, AdminRestLogCode.PARAMETER_INVALID.params(urlParam), new String[0]);
                adminRequest.addMessage(strings[6]);      
            }
            // Returning when messages were queued means the prefix check below only runs after the
            // URL passed the emptiness check.
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), operation))
            	return;            
            
            // The prefix is added only when absent, so a URL that already carries it is not
            // prefixed twice.
            if( !url.startsWith(pathPrefix) ){
            	url = pathPrefix+url;
            } 
            
            logger.debug(strings[0] + url + strings[2] + name) ;
            
            // The query parameter may be null when absent and is passed to the controller as is.
            String resp = controller.processRequest(url, name, queryStr);
            if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                adminRequest.addMessage(resp);
                AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), operation);
            }else {
                Map<String, Object> header = new HashMap<String, Object>();
                JSONObject result = new JSONObject();
                // An empty reply, or one containing the marker string, is stored as a JSON error
                // in a request attribute and no success response is set.
                if( isEmpty(resp) ||  resp.contains(strings[9]) ){
                    JSONObject error = AdminMacros.createJSONErrorObject(new String[] { resp });
                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, error);
                    return;
                }
                // The reply is wrapped under the same key at two levels: header, then result, then
                // the reply text.
                result.put(strings[5], resp);
                header.put(strings[5], result);
                AdminMacros.setJSONResponseSuccess(header,request);
            }            
        } catch (Exception e) {
            // With no admin request there is nowhere to queue a message, so the failure is
            // rethrown.
            if (adminRequest == null) {
                throw new ServletException(e);
            }
            // url and name may still be null here and then appear as "null" through string
            // concatenation; url may already carry the prefix.
            String msg = strings[7] + url + strings[1] + name;
            logger.debug(msg);                
            adminRequest.addMessage(msg);
            // A failure while rendering the error is dropped so it does not replace the original
            // failure.
            try {
                AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), operation);
            }catch(Exception ignored) {
            	//ignore
            }
            return;
        }
    }
    
    /**
     * Null, the empty string and whitespace-only text all count as empty, for example "  " trims
     * to length 0.
     */
    public static boolean isEmpty(final String str) {
        return str == null || str.trim().length()<=0;
    }
    
    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String value) {
        // Each character is XORed with the key picked by its index modulo 5, for example index 7
        // gives 7 % 5 = 2 and key 32; the result is interned so equal values share one instance.
        char[] charArray = value.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
            case 0: key = 63; break;
            case 1: key = 110; break;
            case 2: key = 32; break;
            case 3: key = 68; break;
            default: key = 68; break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        return new String(charArray).intern();
    }
    
    private static final String[] strings;
    static {
        // Assigns each blank final string once at class load, before service can run.
        nameParam = decode("");
        pathPrefix = decode("");
        urlParam = decode("");
        // Ten entries, read by service at indexes 0 to 9.
        String[] decoded = new String[10];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        strings = decoded;
    }
}
