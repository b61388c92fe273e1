/*
 * Serves admin REST requests addressed to one service folder, which RequestUtil has already
 * resolved and attached to the request. With no URI tokens left it lists the folder's services,
 * either as JSON in the JSON_RESPONSE request attribute or by forwarding to a view. Otherwise it
 * removes the first token and routes it to a folder or service operation, or resolves it as a
 * service and forwards to that service's handler. init must run before any request, because it
 * fills the two manager fields from the SiteManager singleton that every handler uses. Handlers
 * report AdminException text through the AdminRequest message list, and service wraps anything
 * else in a ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceSummary;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FolderServlet extends HttpServlet
{
    /**
     * Null until init runs, and shared by every request thread afterwards; each handler goes
     * through it for folder and service lookups and changes.
     */
    private ServiceManager          serviceManager      = null;
    /**
     * Used only to load the cluster list that service stores on the request before the
     * folder-changing operations.
     */
    private ClusterManager          clusterManager      = null;
    private static final long       serialVersionUID    = 1L;
    private static final String[] lookupStrings;

    /**
     * Runs once per class load, so every request reads the same interned array by fixed index.
     */
    static
    {
        // Encoded lookup strings, XOR-decoded once when the class is loaded
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        lookupStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            // Each character is XORed with a mask picked by its position modulo 5, so the masks
            // repeat every five characters; for example, position 7 gives 7 % 5 = 2, so mask 85.
            for (int position = 0; position < chars.length; position++)
            {
                int mask;
                switch (position % 5)
                {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 127;
                    break;
                default:
                    mask = 107;
                    break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            // Interning lets these strings share instances with equal interned literals elsewhere.
            lookupStrings[index] = new String(chars).intern();
        }
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // super.init must come first so that getServletContext, which the handlers use for
        // dispatching, is available.
        super.init(config);
        try
        {
            serviceManager = SiteManager.getInstance().getServiceManager();
            clusterManager = SiteManager.getInstance().getClusterManager();
        }
        catch (Exception e)
        {
            // A failure to reach the site managers stops the servlet from initialising, rather
            // than leaving null managers for later requests.
            throw new ServletException(e);
        }
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
            Folder folder = RequestUtil.getFolder(request);
            // No tokens left means the request is for the folder itself, so the folder's service
            // list is produced.
            if (adminRequest.getURITokens().size() == 0)
            {
                Service services[] = null;
                // In federated mode the listing is filtered with the caller's privilege; otherwise
                // every service in the folder is returned.
                if (SiteManager.getInstance().getSecurityManager().isFederatedServer())
                {
                    services = serviceManager.getAllServicesInFederatedMode(folder.getName(), adminRequest.getPrivilege(), null);
                }
                else
                {
                    services = serviceManager.getAllServices(folder.getName());
                }
                // The array is stored for any view reached through the forward in the default
                // branch below.
                request.setAttribute(RequestScopeAttributes.ARRAY_OF_SERVICES, services);
                // A missing parameter gives Boolean.valueOf(null), which is false, so the short
                // name-only form is the default.
                boolean detailed = Boolean.valueOf(RequestUtil.getParameterIgnoreCase(lookupStrings[22], request)).booleanValue();
                switch (adminRequest.getResponseFormat())
                {
                case JSON:
                case PJSON:
                    JSONObject json = Folder.toJSON(folder);
                    JSONArray servicesArray = new JSONArray();
                    Service folderServices[] = services;
                    int count = folderServices.length;
                    for (int j = 0; j < count; j++)
                    {
                        Service service = folderServices[j];
                        JSONObject serviceJson = null;
                        if (detailed)
                        {
                            // The detailed form serialises the whole service, while the other
                            // branch gives only its fully qualified name within this folder.
                            serviceJson = service.toJSON(false);
                        }
                        else
                        {
                            serviceJson = FQServiceName.toJSON(service.toFQServiceName(folder.getName()));
                        }
                        servicesArray.put(serviceJson);
                    }

                    json.put(lookupStrings[11], servicesArray);
                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                    break;

                default:
                    // Non-JSON formats are rendered by the forwarded resource from the request
                    // attributes set above.
                    getServletContext().getRequestDispatcher(lookupStrings[16]).forward(request, response);
                    break;
                }
                return;
            }
            // Removing the token changes the shared token list, so any handler reached later sees
            // only the remaining tokens.
            String resourceName = adminRequest.getURITokens().remove(0);
            if (resourceName.equalsIgnoreCase(lookupStrings[21]))
            {
                // Forwarded before the cluster list is loaded, so this target and the summary
                // branch below never see ARRAY_OF_CLUSTERS.
                getServletContext().getNamedDispatcher(lookupStrings[14]).forward(request, response);
                return;
            }
            if (resourceName.equalsIgnoreCase(lookupStrings[20]))
            {
                sendServicesSummary(request, response);
                return;
            }
            // Loaded before the folder and service operations below, so their views or error pages
            // can read the cluster list.
            Cluster clusters[] = clusterManager.getAllClusters();
            request.setAttribute(RequestScopeAttributes.ARRAY_OF_CLUSTERS, clusters);
            if (resourceName.equalsIgnoreCase(lookupStrings[18]))
            {
                deleteFolder(request, response);
                return;
            }
            if (lookupStrings[15].equalsIgnoreCase(resourceName))
            {
                createService(lookupStrings[26], request, response);
                return;
            }
            if (resourceName.equalsIgnoreCase(lookupStrings[24]))
            {
                updateFolder(request, response);
                return;
            }
            if (lookupStrings[25].equalsIgnoreCase(resourceName))
            {
                renameService(lookupStrings[19], request, response);
                return;
            }
            // Any token that matched no operation name is treated as a service reference, which
            // the split breaks into a name and a type.
            String nameAndType[] = resourceName.split(lookupStrings[17]);
            // A token that splits into fewer than two pieces cannot give both a name and a type,
            // so it goes to the not-found path before indices 0 and 1 are read.
            if (nameAndType.length < 2)
            {
                AdminMacros.throwResourceNotFoundException(resourceName);
            }
            Service requestedService = null;
            if (SiteManager.getInstance().getSecurityManager().isFederatedServer())
            {
                // Only the first two pieces are used, so a token that splits into three or more
                // pieces ignores the rest.
                requestedService = serviceManager.getServiceInFederatedMode(folder.getName(), nameAndType[0], nameAndType[1], adminRequest.getPrivilege(), null);
            }
            else
            {
                requestedService = serviceManager.getService(folder.getName(), nameAndType[0], nameAndType[1]);
            }
            if (requestedService != null)
            {
                // The matched service's own name and type are passed on, not the raw token pieces,
                // so the named handler gets the stored values.
                request.setAttribute(RequestScopeAttributes.SERVICE_NAME, requestedService.getName());
                request.setAttribute(RequestScopeAttributes.SERVICE_TYPE, requestedService.getType());
                getServletContext().getNamedDispatcher(lookupStrings[23]).forward(request, response);
                return;
            }
            else
            {
                AdminMacros.throwResourceNotFoundException(resourceName);
                return;
            }
        }
        catch (Exception exception)
        {
            // Every failure here, including the not-found reports and errors from forwarded
            // requests, reaches the container wrapped in a ServletException.
            throw new ServletException(exception);
        }
    }

    private void sendServicesSummary(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Doubles as the view path for HTML output and as the error page name passed to
        // sendMessagesIfNotEmpty.
        String operationName = lookupStrings[12];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        Folder folder = RequestUtil.getFolder(request);
        try
        {
            ArrayList serviceNames = new ArrayList();
            ArrayList reportParameters = new ArrayList();
            // Both parameters are optional JSON arrays of strings; if one is missing, an empty
            // array is passed, for example generateServicesSummary(folder, [], []) when neither is
            // given.
            String servicesParam = RequestUtil.getParameterIgnoreCase(lookupStrings[11], request);
            if (servicesParam != null)
            {
                // The raw value is re-decoded as UTF-8 before parsing, so that non-ASCII service
                // names survive the servlet container's default decoding.
                servicesParam = RequestUtil.convertFromTomcatDefaultToUTF8(request, servicesParam);
                JSONArray servicesArray = new JSONArray(servicesParam);
                for (int i = 0; i < servicesArray.length(); i++)
                {
                    // Each array element is itself a JSON string that is parsed into a fully
                    // qualified service name.
                    serviceNames.add(FQServiceName.fromJSONString(servicesArray.getString(i)));
                }

            }
            String parametersParam = RequestUtil.getParameterIgnoreCase(lookupStrings[10], request);
            if (parametersParam != null)
            {
                parametersParam = RequestUtil.convertFromTomcatDefaultToUTF8(request, parametersParam);
                JSONArray parametersArray = new JSONArray(parametersParam);
                for (int j = 0; j < parametersArray.length(); j++)
                {
                    reportParameters.add(parametersArray.getString(j));
                }

            }
            // The empty typed arrays given to toArray set the element type of the results, so the
            // casts succeed even when the lists are empty.
            ServiceSummary summaries[] = serviceManager.generateServicesSummary(folder.getName(), (FQServiceName[]) serviceNames.toArray(new FQServiceName[0]), (String[]) reportParameters.toArray(new String[0]));
            request.setAttribute(RequestScopeAttributes.ARRAY_OF_SUMMARY_REPORTS, summaries);
            // The parameter list is also stored so that the forwarded view can lay out the report
            // columns in the requested order.
            request.setAttribute(RequestScopeAttributes.SUMMARY_REPORT_PARAMETERS, reportParameters);
            switch (adminRequest.getResponseFormat())
            {
            case JSON:
            case PJSON:
                JSONObject json = new JSONObject();
                JSONArray summariesArray = new JSONArray();
                ServiceSummary summaryList[] = summaries;
                int count = summaryList.length;
                for (int l = 0; l < count; l++)
                {
                    ServiceSummary summary = summaryList[l];
                    summariesArray.put(summary.toJSON());
                }

                json.put(lookupStrings[13], summariesArray);
                request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                break;

            default:
                getServletContext().getRequestDispatcher(operationName).forward(request, response);
                break;
            }
        }
        catch (AdminException e)
        {
            // An AdminException, such as an unknown service name, becomes a user message sent
            // through the operation's page or response.
            adminRequest.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
            {
                return;
            }
        }
    }

    private void updateFolder(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String operationName = lookupStrings[2];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        Folder folder = RequestUtil.getFolder(request);
        // A false result means postOnlyOperation has already answered the request, so nothing more
        // may be written.
        if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, null))
        {
            return;
        }
        try
        {
            // This lookup keeps an empty string, so a blank value clears the description, while a
            // missing parameter leaves it unchanged.
            String description = RequestUtil.getParameterIgnoreCaseAllowEmptyString(lookupStrings[5], request);
            String webEncrypted = RequestUtil.getParameterIgnoreCase(lookupStrings[0], request);
            if (webEncrypted == null)
            {
                // an unticked form box sends nothing; other clients that leave it out keep the folder's setting
                webEncrypted = adminRequest.getResponseFormat() == ResponseFormat.HTML ? lookupStrings[6] : null;
            }
            else
            if (webEncrypted.equalsIgnoreCase(lookupStrings[4]) || webEncrypted.equalsIgnoreCase(lookupStrings[3]) || webEncrypted.equalsIgnoreCase(lookupStrings[1]))
            {
                // The three accepted spellings all become lookupStrings[1], and any other non-null
                // value becomes lookupStrings[6], so only those two strings or null reach
                // Boolean.parseBoolean below.
                webEncrypted = lookupStrings[1];
            }
            else
            {
                webEncrypted = lookupStrings[6];
            }
            if (description != null)
            {
                folder.setDescription(description);
            }
            if (webEncrypted != null)
            {
                folder.setWebEncrypted(Boolean.parseBoolean(webEncrypted));
            }
            // The edited folder is written back in one call after both optional fields have been
            // applied.
            serviceManager.editFolder(folder);
        }
        catch (AdminException e)
        {
            adminRequest.addMessage(e.getMessage());
            // If sendMessagesIfNotEmpty returns false, control falls through to the success
            // response below.
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
            {
                return;
            }
        }
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
            // HTML clients are sent back to the parent page, while other formats get a success
            // JSON body.
            AdminMacros.redirectToParent(request, response);
        }
        else
        {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }

    private void deleteFolder(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String operationName = lookupStrings[27];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        Folder folder = RequestUtil.getFolder(request);
        if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, null))
        {
            return;
        }
        try
        {
            // The folder comes from the request path, so this operation takes no parameters
            // besides the POST itself.
            serviceManager.deleteFolder(folder.getName());
        }
        catch (AdminException e)
        {
            adminRequest.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
            {
                return;
            }
        }
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
        {
            // Unlike updateFolder, which redirects to the parent, this goes two levels up, past
            // the page of the folder that was just deleted.
            AdminMacros.redirectToGrandParent(request, response);
        }
        else
        {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }

    private void createService(String operationName, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        Folder folder = RequestUtil.getFolder(request);
        // Stays null unless the new service is started, and that null is passed on to
        // sendServerStartupResponse.
        Map startupResults = null;
        try
        {
            if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, null))
            {
                return;
            }
            Service service = AdminMacros.buildServiceFromRequest(request, folder.getName(), null);
            // buildServiceFromRequest can record validation messages instead of throwing, so they
            // are checked here before the service is used.
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
            {
                return;
            }
            State state = service.getConfiguredState();
            if (state != State.STARTED && state != State.STOPPED)
            {
                // This is a plain Exception, not an AdminException, so it skips the message
                // handling below and reaches service, which wraps it.
                throw new Exception(AdminRestLogCode.CONFIGURED_STATE_SHOULD_BE_STARTED_OR_STOPPED.message());
            }
            AdminMacros.assertGPPublishingAllowedToPublishers(service, adminRequest.getLoggedInUserPrivilege(), SiteManager.getInstance().getSystemManager());
            // The service is created before any start attempt, so a start failure shows up in the
            // startup results and does not undo the create.
            serviceManager.createService(folder.getName(), service, false);
            if (state == State.STARTED)
            {
                List serviceList = new ArrayList();
                serviceList.add(new FQServiceName(folder.getName(), service.getName(), service.getType().toString()));
                startupResults = serviceManager.startServices(serviceList);
                try
                {
                    // Any exception from refreshing portal items is caught and dropped, so the
                    // startup results are still reported.
                    serviceManager.refreshServiceItemsInPortal(folder.getName(), service);
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (AdminException e)
        {
            adminRequest.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
            {
                return;
            }
        }
        // Also reached after an AdminException whose messages were not sent, with whatever
        // startupResults held at that point.
        ServiceServlet.sendServerStartupResponse(startupResults, adminRequest.getResponseFormat(), getServletContext(), operationName, request, response);
    }

    private void renameService(String operationName, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        Folder folder = RequestUtil.getFolder(request);
        // Starts as an empty map, not null as in createService, so the response always gets a map
        // even when no restart result comes back.
        Map startupResults = new HashMap();
        try
        {
            if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, null))
            {
                return;
            }
            // All three parameters are passed to renameService as read, null included.
            String serviceName = RequestUtil.getParameterIgnoreCase(lookupStrings[9], request);
            String serviceType = RequestUtil.getParameterIgnoreCase(lookupStrings[8], request);
            String newName = RequestUtil.getParameterIgnoreCase(lookupStrings[7], request);
            ServiceStartupResult startupResult = serviceManager.renameService(folder.getName(), serviceName, serviceType, newName);
            if (startupResult != null)
            {
                // The result is keyed by the service's fully qualified name built from its old
                // name, not the new one.
                startupResults.put(ServiceNameBuilder.buildClassicFQServiceName(folder.getName(), serviceName, serviceType), startupResult);
            }
        }
        catch (AdminException e)
        {
            adminRequest.addMessage(e.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName))
            {
                return;
            }
        }
        ServiceServlet.sendServerStartupResponse(startupResults, adminRequest.getResponseFormat(), getServletContext(), operationName, request, response);
    }
}
