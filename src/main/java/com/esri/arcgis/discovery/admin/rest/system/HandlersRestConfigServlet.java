/*
 * Serves the admin REST resource for handler settings by routing on the request's URI tokens: an
 * empty token list yields an HTML page or an empty JSON object, some tokens forward to another
 * page or a named servlet, and a cache-clearing token runs clearRestCache. The private handlers
 * share one pattern: they check that the caller is a logged-in admin, call RestConfigManager, turn
 * any AdminException into a request message via AdminMacros, then answer with HTML (forward or
 * redirect) or a JSON success marker. Every path, page and parameter name comes from the static
 * strings table, which the static initializer fills before any request runs.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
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

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stateless apart from the shared static string table, so one instance can serve concurrent
 * requests; each handler reads everything it needs from the request.
 */
public class HandlersRestConfigServlet extends HttpServlet 
{

    private static final long serialVersionUID = 1L;

    /**
     * Holds twenty text values, indexed 0 to 19, used as dispatcher paths, servlet names, URI
     * tokens, parameter names and messages; it is assigned once, only when the initializer's last
     * step completes.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table
    static
    {
        // Slots are filled one per pass of the outer loop, so its size must match the number of
        // steps the switch below walks through.
        String[] decoded = new String[20];
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        // Each pass turns one encoded literal into one table entry; nextStep carries forward which
        // slot and which literal come next.
        outer: while (true)
        {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] work = chars;
            int mode;
            // Mode 0 means transform a character, mode 1 means check whether the whole literal is
            // done, so the inner loop alternates between the two.
            if (length <= 1)
            {
                mode = 0;
            }
            else
            {
                mode = 1;
            }
            while (true)
            {
                if (mode == 0)
                {
                    char[] buffer = work;
                    int slot = pos;
                    while (true)
                    {
                        // Each character is XORed in place with one of five key values chosen by
                        // its position modulo 5, so the same character decodes differently at
                        // different offsets.
                        char c = buffer[slot];
                        int key;
                        switch (pos % 5)
                        {
                            case 0:
                                key = 4;
                                break;
                            case 1:
                                key = 49;
                                break;
                            case 2:
                                key = 24;
                                break;
                            case 3:
                                key = 38;
                                break;
                            default:
                                key = 110;
                                break;
                        }
                        buffer[slot] = (char) (c ^ key);
                        pos++;
                        if (limit != 0)
                        {
                            break;
                        }
                        buffer = work;
                        slot = limit;
                    }
                    mode = 1;
                    continue;
                }
                // Once pos reaches the literal's length every character has been transformed and
                // the buffer holds the finished text.
                if (limit <= pos)
                {
                    // Interning makes the decoded text share the pooled instance of any equal
                    // string literal.
                    String value = new String(work).intern();
                    // Each case stores the value in the current slot, then sets the slot and step
                    // for the next pass; the order runs slot 0 first (via the default case, since
                    // the first step is -1), then slots 1 through 19.
                    switch (step)
                    {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            nextStep = 1;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            nextStep = 2;
                            continue outer;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            nextStep = 3;
                            continue outer;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "";
                            nextStep = 4;
                            continue outer;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "";
                            nextStep = 5;
                            continue outer;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "";
                            nextStep = 6;
                            continue outer;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "";
                            nextStep = 7;
                            continue outer;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "";
                            nextStep = 8;
                            continue outer;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "";
                            nextStep = 9;
                            continue outer;
                        case 9:
                            decoded[index] = value;
                            index = 11;
                            encoded = "";
                            nextStep = 10;
                            continue outer;
                        case 10:
                            decoded[index] = value;
                            index = 12;
                            encoded = "";
                            nextStep = 11;
                            continue outer;
                        case 11:
                            decoded[index] = value;
                            index = 13;
                            encoded = "";
                            nextStep = 12;
                            continue outer;
                        case 12:
                            decoded[index] = value;
                            index = 14;
                            encoded = "";
                            nextStep = 13;
                            continue outer;
                        case 13:
                            decoded[index] = value;
                            index = 15;
                            encoded = "";
                            nextStep = 14;
                            continue outer;
                        case 14:
                            decoded[index] = value;
                            index = 16;
                            encoded = "";
                            nextStep = 15;
                            continue outer;
                        case 15:
                            decoded[index] = value;
                            index = 17;
                            encoded = "";
                            nextStep = 16;
                            continue outer;
                        case 16:
                            decoded[index] = value;
                            index = 18;
                            encoded = "";
                            nextStep = 17;
                            continue outer;
                        case 17:
                            decoded[index] = value;
                            index = 19;
                            encoded = "";
                            nextStep = 18;
                            continue outer;
                        // The final step fills slot 19 and publishes the completed array; leaving
                        // the outer loop here is the only way the initializer ends.
                        case 18:
                            decoded[index] = value;
                            strings = decoded;
                            break outer;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }
    
    
    /**
     * Adds nothing beyond the superclass setup; kept as the hook for servlet initialisation.
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }

    /**
     * Routes on the URI tokens below this resource, consuming them from the front with remove(0);
     * any exception, including forwarding failures, is rethrown wrapped in a ServletException.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try 
        {     
            AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
            List<String> tokens = adminRequest.getURITokens();
            // With no tokens the request targets the resource itself, and the response kind
            // depends on the requested format.
            if(tokens.size() == 0)
            {
                if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
                {
                    RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(strings[5]); 
                    dispatcher.forward(req, resp);
                    return;
                }
                else 
                {
                    // An empty JSON object is left as a request attribute rather than written
                    // here, so whatever renders JSON_RESPONSE downstream produces the body.
                    JSONObject obj = new JSONObject();
                    req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, obj);
                    return;                  
                }
            }
            else
            {
                // tokenCount is taken before remove(0) so the checks below still see the original
                // number of tokens.
                String token = "";
                int tokenCount = tokens.size();
                token = tokens.remove(0);                
                // This forward happens only when the matching token is the sole token; followed by
                // more tokens, the same word falls through to the checks below.
                if(tokenCount == 1 && token.equalsIgnoreCase(strings[1]))
                {
                    RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(strings[2]); 
                    dispatcher.forward(req, resp);
                    return;                                                     
                }
                // Matched regardless of how many tokens follow, and sent to a servlet looked up by
                // name rather than by path.
                if(token.equalsIgnoreCase(strings[3]))
                {
                    RequestDispatcher dispatcher = getServletContext().getNamedDispatcher(strings[0]); 
                    dispatcher.forward(req, resp);
                    return;                                                     
                }
                // With two or more tokens the second one becomes the operation name, so for a
                // two-token URI the first token is skipped unless it matched above.
                if(tokenCount > 1)
                {
                    token = tokens.remove(0); 
                }
                // The comparison ignores case, as the other token checks do.
                if(token.equalsIgnoreCase(strings[4]))
                {
                    clearRestCache(req, resp);
                    return;                                
                }
                else
                {
                    // Reports the unrecognised token itself in the not-found message.
                    throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(token).message());
                }
            }
        }
        catch(Exception ex)
        {
           // Checked exceptions are not allowed through service's signature, hence the wrapping.
           throw new ServletException(ex);
        }    
    }    
    

    /**
     * Clears the REST cache through RestConfigManager using up to three optional request
     * parameters and reports the outcome either as an HTML page or as a JSON success marker.
     */
    private void clearRestCache(HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        // This is the same path service forwards to for its single-token case, and here it serves
        // both as the error page and as the HTML result page.
        String errorPage = strings[2];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(req);        
        // A caller who is not a logged-in admin is given a not-found response for this operation
        // rather than an authorisation error.
        if(!adminRequest.isLoggedInAdmin())
        {
            AdminMacros.throwResourceNotFoundException(strings[4]);
        }             
        try
        {                      
            // All three parameters are looked up ignoring the case of their names and may be null
            // when absent.
            String cacheScope = RequestUtil.getParameterIgnoreCase(strings[9], req);
            String firstPairedParam = RequestUtil.getParameterIgnoreCase(strings[8], req); 
            String secondPairedParam = RequestUtil.getParameterIgnoreCase(strings[11], req);
            
            // the paired parameters must be given together
            if(firstPairedParam != null && secondPairedParam == null)
            {
                adminRequest.addMessage(strings[10]);
            }
            if(firstPairedParam == null && secondPairedParam != null)
            {
                adminRequest.addMessage(strings[6]);
            }                               

            // Any queued message stops the operation before the cache is touched and sends the
            // error page instead.
            if(adminRequest.hasMessages())
            {
                AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), errorPage);
                return;
            }
            // A false result is treated as failure; cacheScope may be null, and the manager
            // receives it as it is.
            boolean status = RestConfigManager.clearRestCache(cacheScope, firstPairedParam, secondPairedParam);
            // The success text is stored even when single-step mode then raises an error below, so
            // the attribute can be present alongside a failure message.
            if(status)
            {
                req.setAttribute(RequestScopeAttributes.CLEAR_CACHE_RESPONSE, strings[7]);
            }
            // Failure and single-step mode both go through the same AdminException path, so both
            // end up as a request message.
            if(!status || SystemServlet.singleStepMode)
            {
                throw new AdminException(AdminRestLogCode.COULD_NOT_CLEAR_REST_CACHE);
            }
        }
        catch(AdminException ex)
        {
            adminRequest.addMessage(ex.getMessage());
            // When sendMessagesIfNotEmpty reports that it did not send anything, control falls
            // through to the normal response below.
            if(AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), errorPage))
            {
                return;                                
            }           
        }
        // HTML callers get the page at errorPage; other formats only get the JSON success marker.
        if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(errorPage);
            dispatcher.forward(req, resp);     
        }
        else 
        {
            AdminMacros.setJSONResponseSuccess(null, req);           
        }
    }
    

    /**
     * Enables or disables the services directory from a request parameter, but only for a
     * logged-in admin using a POST.
     */
    private void handleEnableServicesDirectory(HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        String errorPage = strings[17];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(req);        
        if(!adminRequest.isLoggedInAdmin())
        {
            AdminMacros.throwResourceNotFoundException(strings[19]);
        }
        try
        {  
            // The current configuration is placed on the request before the POST check, so it is
            // there even when postOnlyOperation returns false and this method stops.
            Map<String, String> config = RestConfigManager.getHandlerConfigParams();
            req.setAttribute(RequestScopeAttributes.SERVICESDIRECTORY_CONFIG, config);
            // A false return means postOnlyOperation has already dealt with the response, so
            // nothing more is written here.
            if(!AdminMacros.postOnlyOperation(req, resp, getServletContext(), errorPage, null))
            {
                return;
            }
            // Only the two accepted values trigger a change; a missing, empty or other value
            // changes nothing yet still reaches the success response below.
            String enabledParam = RequestUtil.getParameterIgnoreCase(strings[16], req);
            if(enabledParam != null && enabledParam.length() > 0 && 
                (enabledParam.equalsIgnoreCase(strings[14]) || enabledParam.equalsIgnoreCase(strings[18])))
            {
               // Boolean.valueOf yields true only for the text "true" in any case, so the matched
               // parameter value itself decides the new setting.
               RestConfigManager.enableServicesDirectory(Boolean.valueOf(enabledParam));                
            }          
        }
        catch(AdminException ex)
        {
            adminRequest.addMessage(ex.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), errorPage))
            {
                return;                                
            }           
        }
        // HTML callers are redirected to the parent resource instead of being shown a page.
        if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
            AdminMacros.redirectToParent(req, resp);
            return;                                                                     
        }
        else 
        {
            AdminMacros.setJSONResponseSuccess(null, req);
            return;                                                                     
        }
    }    
    

    /**
     * Turns the services directory off without reading any parameters and, unlike the enable
     * handler, does not require a POST.
     */
    private void handleDisableServicesDirectory(HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        String errorPage = strings[12];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(req);        
        if(!adminRequest.isLoggedInAdmin())
        {
            AdminMacros.throwResourceNotFoundException(strings[13]);
        }
        try
        { 
            // Always passes false, so repeated calls leave the directory disabled.
            RestConfigManager.enableServicesDirectory(false); 
        }
        catch(AdminException ex)
        {
            adminRequest.addMessage(ex.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), errorPage))
            {
                return;                                
            }           
        }
        // Same reply as the enable handler: a redirect to the parent for HTML, a JSON success
        // marker otherwise.
        if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
            AdminMacros.redirectToParent(req, resp);
            return;                                                                     
        }
        else 
        {
            AdminMacros.setJSONResponseSuccess(null, req);
            return;                                                                     
        }
    } 
    
    /**
     * Reports the services directory configuration, as a page for HTML or as JSON, when no URI
     * tokens remain; otherwise it ends with the generic reply below.
     */
    private void handleGetServicesDirectoryConfig(HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        String errorPage = strings[12];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(req);        
        if(!adminRequest.isLoggedInAdmin())
        {
            AdminMacros.throwResourceNotFoundException(strings[4]);
        }
        // This empty map is always replaced by the manager's result, which may be null.
        Map<String, String> config = new HashMap<String, String>();
        try
        {        
           // The attribute is set even when the result is null, so page rendering must cope with a
           // missing configuration.
           config = RestConfigManager.getHandlerConfigParams();
           req.setAttribute(RequestScopeAttributes.SERVICESDIRECTORY_CONFIG, config);
           // output the response
           if (adminRequest.getURITokens().size() == 0)
           {
              if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
              {
                 RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(strings[15]); 
                 dispatcher.forward(req, resp);
                 return;
              }
              else
              {
                 // The JSON body mirrors the configuration map key for key.
                 JSONObject obj = null;
                 // Example: a null configuration becomes a one-key object mapping strings[16] to
                 // strings[14], the same value the enable handler accepts as one of its two
                 // options.
                 if (config != null)
                 {
                    obj = new JSONObject(config);
                 }
                 else
                 {
                    // return default configuration
                    obj = new JSONObject().put(strings[16], strings[14]);
                 }
                 // As in service, the object is left on the request for the JSON renderer instead
                 // of being written directly.
                 req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, obj);
                 return;
              }
           }
        }
        catch(AdminException ex)
        {
            adminRequest.addMessage(ex.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), errorPage))
            {
                return;                                
            }           
        }
        // Reached when tokens remain after routing or when an AdminException was caught but no
        // message was sent.
        if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
            AdminMacros.redirectToParent(req, resp);
            return;                                                                     
        }
        else 
        {
            AdminMacros.setJSONResponseSuccess(null, req);
            return;                                                                     
        }
    }    
    
}
