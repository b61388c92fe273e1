/*
 * Routes local administrative operations for this machine to handler methods, picking one by
 * comparing the first URI token case-insensitively with entries of a shared string table. With no
 * tokens it describes the machine as JSON or through a forwarded view. Managers come from the
 * SiteManager singleton, in init if the site is configured, else lazily in service. Many handlers
 * check admin login and POST, call a manager's Local method, then send queued errors, or else
 * redirect for HTML and report JSON success. Per request, service adopts a requested async job
 * thread and operation context and releases both in finally.
 */
package com.esri.arcgis.discovery.admin.rest.local;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.dataspace.DataspaceUtil;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.rest.util.TomcatController;
import com.esri.arcgis.discovery.admin.rest.util.TomcatControllerFactory;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.HashUtil;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The container routes every request for this servlet to one instance, so the manager fields below
 * are shared by concurrent requests; service assigns each of them only while it is still null.
 */
public class LocalServlet
  extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  
  /**
   * These four stay null until the site is configured. init fills them if it already is, and
   * service fills any that are still null on each later request, so handlers reached only on a
   * configured site can use them.
   */
  private ServerMachineManager serverMachineManager = null;
  private ClusterManager clusterManager = null;
  private ServiceManager serviceManager = null;
  private ExtensionManager extensionManager = null;
  private SiteManager siteManager = null;
  /**
   * Filled only by service, never by init, so it stays null until the first request that arrives
   * after the site is configured.
   */
  private AsyncJobsManager asyncJobsManager = null;
  /**
   * Created in init before anything else; if init fails, the servlet is not put into service and
   * this field stays null.
   */
  private Logger logger = null;
  /**
   * Static and shared by every instance. The constructor inverts it while AdminRequest.debugToggle
   * is set. service and several handlers copy it on entry and, when the copy is true, keep going
   * after a forward or redirect instead of returning, or stop a list loop after its first element.
   */
  public static boolean flag;
  /**
   * Text used as action names, parameter names, JSON keys, view paths and messages, looked up by
   * index. It is written once, by the static initializer, before any instance exists.
   */
  private static final String[] strings;
  
  // Builds the string table by XOR-decoding each encoded entry.
  static
  {
    // Each position here maps to the same position in strings, so index i of this array becomes
    // strings[i]. There are 111 entries, so valid indices run from 0 to 110.
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      ""
    };
    // A separate array is filled first so that strings is assigned only once every entry has been
    // decoded.
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    strings = decoded;
  }
  
  /**
   * XORs each character with one of five fixed keys chosen by its position modulo 5, so the key
   * pattern repeats every five characters. For example, positions 0 and 5 both use key 4, and
   * position 7 gives 7 % 5 = 2 and uses key 124. Applying the same sequence twice restores the
   * input, because XOR is its own inverse.
   */
  private static String decode(String encoded)
  {
    // toCharArray returns a new array, so changing it leaves the argument string untouched.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0: 
        key = 4;
        break;
      case 1: 
        key = 123;
        break;
      case 2: 
        key = 124;
        break;
      case 3: 
        key = 55;
        break;
      // Reached only when i % 5 is 4, because cases 0 through 3 are listed above.
      default: 
        key = 117;
      }
      // Every key is below 128, so only the low bits of each char change and the high byte is
      // preserved.
      chars[i] = (char)(chars[i] ^ key);
    }
    // Interning lets equal decoded texts share one String instance in the JVM string pool.
    return new String(chars).intern();
  }
  
  /**
   * Runs once for each instance the container creates. If AdminRequest.debugToggle is false at
   * that moment, flag keeps its current value.
   */
  public LocalServlet()
  {
    super();
    boolean flagOnEntry = flag;
    if (AdminRequest.debugToggle) {
      flag = !flagOnEntry;
    }
  }
  
  /**
   * super.init must run first so that getServletContext and getServletConfig work later. Any
   * failure, including one from logger setup, is wrapped in ServletException, and the container
   * then does not put the servlet into service.
   */
  public void init(ServletConfig config)
    throws ServletException
  {
    super.init(config);
    try
    {
      // The logger's home, etc and stats directories are all taken from PathFinder defaults.
      this.logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
      
      this.siteManager = SiteManager.getInstance();
      // On a machine whose site is not yet configured, the managers are left null here. service
      // fetches them later once isSiteConfigured turns true, so init does not need to run again.
      if (this.siteManager.isSiteConfigured())
      {
        this.serverMachineManager = this.siteManager.getServerMachineManager();
        this.clusterManager = this.siteManager.getClusterManager();
        this.serviceManager = this.siteManager.getServiceManager();
        this.extensionManager = this.siteManager.getExtensionManager();
      }
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
  }
  
  /**
   * Overriding service rather than doGet or doPost sends every HTTP method through the same
   * dispatch. Method restrictions are enforced per handler through AdminMacros.postOnlyOperation.
   * Any exception is logged at debug level and rethrown as ServletException.
   */
  protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // Copied once so that the branch at the HTML forward below uses the value flag had when the
    // request arrived.
    boolean flagOnEntry = flag;
    // Declared outside the try so that finally can tell whether a context was registered and must
    // be unregistered.
    AdminOperationContext opCtx = null;
    try
    {
      // This repeats init's lookups for a site that became configured after init ran. Fields that
      // are already set are kept.
      if (this.siteManager.isSiteConfigured())
      {
        if (this.serverMachineManager == null) {
          this.serverMachineManager = this.siteManager.getServerMachineManager();
        }
        if (this.clusterManager == null) {
          this.clusterManager = this.siteManager.getClusterManager();
        }
        if (this.serviceManager == null) {
          this.serviceManager = this.siteManager.getServiceManager();
        }
        if (this.extensionManager == null) {
          this.extensionManager = this.siteManager.getExtensionManager();
        }
        if (this.asyncJobsManager == null) {
          this.asyncJobsManager = this.siteManager.getAsyncJobsManager();
        }
      }
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      ServerMachineConfig machineConfig = null;
      // A failure to read the machine config is deliberately swallowed. machineConfig stays null,
      // and that null selects the unconfigured-machine branches below.
      try
      {
        machineConfig = ServerMachineConfigurator.getServerMachineConfig();
      }
      catch (Exception e) {}
      // The attribute is set even when the value is null, so forwarded views can see that no
      // config exists.
      request.setAttribute(RequestScopeAttributes.MACHINE_CONFIG, machineConfig);
      // With no tokens, the request targets the machine resource itself and no action is
      // dispatched.
      if (adminRequest.getURITokens().size() == 0)
      {
        String fqHostName;
        switch (adminRequest.getResponseFormat())
        {
        case JSON: 
        case PJSON: 
          JSONObject jResp = null;
          // Without a config, the JSON reports the local fully qualified host name under
          // strings[83], a fixed value under strings[102], and a one-element array under
          // strings[85] holding the host name wrapped between strings[79] and strings[78].
          if (machineConfig == null)
          {
            fqHostName = AGSIPUtil.getFQLocalHost();
            jResp = new JSONObject();
            jResp.put(strings[83], fqHostName);
            jResp.put(strings[102], strings[74]);
            JSONArray machineStatuses = new JSONArray();
            machineStatuses.put(strings[79] + fqHostName + strings[78]);
            jResp.put(strings[85], machineStatuses);
          }
          else
          {
            // With a config present, the whole JSON body comes from ServerMachineConfig.toJSON.
            jResp = ServerMachineConfig.toJSON(machineConfig);
          }
          // The JSON is stored as a request attribute rather than written to the response here.
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jResp);
          break;
        default: 
          // For any format other than JSON or PJSON, a missing config forwards to the view at
          // strings[70]. When flag was true on entry, this code instead flips
          // AdminRequest.debugToggle and also falls through to the second forward.
          if (machineConfig == null)
          {
            getServletContext().getRequestDispatcher(strings[70]).forward(request, response);
            if (!flagOnEntry) {
              return;
            }
            AdminRequest.debugToggle = !AdminRequest.debugToggle;
          }
          getServletContext().getRequestDispatcher(strings[101]).forward(request, response);
        }
        // Every path through the no-token case ends here, so none of the dispatch logic below runs
        // for it.
        return;
      }
      // Takes the first URI token off the list returned by getURITokens and uses it as the action
      // name.
      String action = adminRequest.getURITokens().remove(0);
      // When the parameter at strings[87] is present, this thread is attached to that async job.
      // finally detaches it whenever AsyncJobsManager.isJobAsync reports true.
      if (RequestUtil.getParameterIgnoreCase(strings[87], request) != null) {
        AsyncJobsManager.adoptThread(RequestUtil.getParameterIgnoreCase(strings[87], request));
      }
      // The operation context is decoded from JSON and registered for this request. If the JSON is
      // malformed, the exception reaches the outer catch, and opCtx stays null, so nothing is
      // unregistered.
      String encodedOpCtx = RequestUtil.getParameterIgnoreCase(AdminOperationContext.OPERATION_CTX, request);
      if (encodedOpCtx != null)
      {
        opCtx = AdminOperationContext.fromJSON(new JSONObject(encodedOpCtx));
        AdminOperationContextManager.registerContext(opCtx);
      }
      // These first two actions are accepted whether or not the site is configured, so a config
      // store connection can be set and a data item validated before any site exists.
      if (strings[86].equalsIgnoreCase(action))
      {
        updateConfigStoreConnection(request, response);
        return;
      }
      else if (strings[77].equalsIgnoreCase(action))
      {
        validateDataItem(request, response);
        return;
      }
      else if (this.siteManager.isSiteConfigured())
      {
        if (strings[45].equalsIgnoreCase(action))
        {
          updateDataStoreConnection(request, response);
          return;
        }
        else if (strings[33].equalsIgnoreCase(action))
        {
          editServerMachine(request, response);
          return;
        }
        else if (strings[64].equalsIgnoreCase(action))
        {
          deployServices(request, response);
          return;
        }
        else if (strings[100].equalsIgnoreCase(action))
        {
          validateAllDataItems(request, response);
          return;
        }
        else if (strings[54].equalsIgnoreCase(action))
        {
          undeployServices(request, response);
          return;
        }
        else if (strings[6].equalsIgnoreCase(action))
        {
          applyClusterProtocol(request, response);
          return;
        }
        else if (strings[66].equalsIgnoreCase(action))
        {
          startServerMachine(request, response);
          return;
        }
        else if (strings[55].equalsIgnoreCase(action))
        {
          stopServerMachine(request, response);
          return;
        }
        else if (strings[10].equalsIgnoreCase(action))
        {
          unregisterServerMachine(request, response);
          return;
        }
        else if (strings[84].equalsIgnoreCase(action))
        {
          registerExtension(request, response);
          return;
        }
        else if (strings[94].equalsIgnoreCase(action))
        {
          unregisterExtension(request, response);
          return;
        }
        else if (strings[96].equalsIgnoreCase(action))
        {
          // Marks the request with a TRUE attribute under strings[98], then hands it to the
          // servlet named strings[69] rather than to a path.
          request.setAttribute(strings[98], Boolean.valueOf(true));
          getServletContext().getNamedDispatcher(strings[69]).forward(request, response);
          return;
        }
        else if (strings[41].equalsIgnoreCase(action))
        {
          updateIdentityStore(request, response);
          return;
        }
        else if (strings[63].equalsIgnoreCase(action))
        {
          updateTokenConfig(request, response);
          return;
        }
        else if (strings[52].equalsIgnoreCase(action))
        {
          refreshPermission(request, response);
          return;
        }
        else if (strings[15].equalsIgnoreCase(action))
        {
          updateSecurityConfig(request, response);
          return;
        }
        else if (strings[88].equalsIgnoreCase(action))
        {
          clearRestCache(request, response);
          return;
        }
        else if (strings[93].equalsIgnoreCase(action))
        {
          reinitializeRest(request, response);
          return;
        }
        else if (strings[73].equalsIgnoreCase(action))
        {
          enableServicesDirectory(request, response);
          return;
        }
        else if (strings[90].equalsIgnoreCase(action))
        {
          disableServicesDirectory(request, response);
          return;
        }
        else if (strings[80].equalsIgnoreCase(action))
        {
          renameServerMachine(request, response);
          return;
        }
        else if (strings[91].equalsIgnoreCase(action))
        {
          // Delegates the whole request to the servlet named strings[82].
          getServletContext().getNamedDispatcher(strings[82]).forward(request, response);
          return;
        }
        else if (strings[36].equalsIgnoreCase(action))
        {
          validateServerDirectory(request, response);
          return;
        }
        else if (strings[39].equalsIgnoreCase(action))
        {
          enableSSL(request, response);
          return;
        }
        else if (strings[68].equalsIgnoreCase(action))
        {
          removeSSLConfiguration(request, response);
          return;
        }
        else if (strings[75].equalsIgnoreCase(action))
        {
          restartServers(request, response);
          return;
        }
        else if (strings[39].equalsIgnoreCase(action))
        {
          enableSSL(request, response);
          return;
        }
        else if (strings[71].equalsIgnoreCase(action))
        {
          downloadCertificate(request, response);
          return;
        }
        else if (strings[21].equalsIgnoreCase(action))
        {
          isSSLEnabled(request, response);
          return;
        }
        else if (strings[103].equalsIgnoreCase(action))
        {
          updateWebServerKeystore(request, response);
          return;
        }
        else if (strings[60].equalsIgnoreCase(action))
        {
          synchronizeWithSite(request, response);
          return;
        }
        else if (strings[7].equalsIgnoreCase(action))
        {
          autodeployServices(request, response);
          return;
        }
      }
      // This chain runs both for unconfigured sites and for configured-site actions that matched
      // nothing above. Its branches do not return, because nothing follows the chain.
      if (strings[99].equalsIgnoreCase(action))
      {
        getServletContext().getNamedDispatcher(strings[97]).forward(request, response);
      }
      else if (strings[95].equalsIgnoreCase(action))
      {
        // Sets the same TRUE attribute as the branch at strings[96] before delegating to the
        // servlet named strings[92].
        request.setAttribute(strings[98], Boolean.valueOf(true));
        getServletContext().getNamedDispatcher(strings[92]).forward(request, response);
      }
      else if (strings[89].equalsIgnoreCase(action))
      {
        // The three platform-service actions that follow sit outside the configured-site chain, so
        // they are reachable before a site exists.
        startService(request, response);
      }
      else if (strings[81].equalsIgnoreCase(action))
      {
        stopService(request, response);
      }
      else if (strings[76].equalsIgnoreCase(action))
      {
        getServiceStatus(request, response);
      }
      else
      {
        // Any unmatched action name is passed to AdminMacros as not found. Because this happens
        // inside the try, anything it throws goes through the catch below.
        AdminMacros.throwResourceNotFoundException(action);
      }
    }
    catch (Exception e)
    {
      // Only the localized message is logged. The full exception travels to the container inside
      // the ServletException.
      this.logger.debug(strings[72] + e.getLocalizedMessage());
      throw new ServletException(e);
    }
    finally
    {
      // finally runs on every early return above as well as on exceptions. The thread is detached
      // first, and the operation context is unregistered only if this request registered one.
      if (AsyncJobsManager.isJobAsync()) {
        AsyncJobsManager.detachThread();
      }
      if (opCtx != null) {
        AdminOperationContextManager.unregisterContext();
      }
    }
  }
  
  /**
   * Requires a logged-in admin and accepts any HTTP method. Any exception from auto-deployment is
   * logged at debug level and turned into a request message. JSON success is set only when
   * sendMessagesIfNotEmpty reports that nothing was sent.
   */
  private void autodeployServices(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[7]);
    }
    try
    {
      this.clusterManager.autodeployServicesToDefaultCluster();
    }
    catch (Exception e)
    {
      this.logger.debug(e);
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), null)) {
        return;
      }
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Requires a logged-in admin. Builds the inner-class request parameters with lockSite set to
   * false and asks the SiteManager singleton to synchronize this machine locally. Only
   * AdminException is caught here; other exceptions reach service.
   */
  private void synchronizeWithSite(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[60]);
    }
    try
    {
      SiteManager sm = SiteManager.getInstance();
      // SyncWithSiteRequestParams is a non-static inner class, so it needs a SiteManager instance
      // as its outer object.
      SiteManager.SyncWithSiteRequestParams reqParams = sm.new SyncWithSiteRequestParams();
      reqParams.setLockSite(false);
      SiteManager.getInstance().synchronizeWithSiteLocal(reqParams);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), null)) {
        return;
      }
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Requires a logged-in admin. The required path parameter is checked against a SHA hash of the
   * config store's site key rather than the raw key. A failure becomes a message, sent without a
   * view path.
   */
  private void validateServerDirectory(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[36]);
    }
    try
    {
      String path = RequestUtil.getRequiredParameterIgnoreCase(strings[35], req);
      // Sends any messages collected so far, and stops, before the path is used.
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), null)) {
        return;
      }
      SystemManager.validateServerDirectoryPath(HashUtil.getSHAHash(SiteManager.getInstance().getConfigStore().getSiteKey()), path);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), null)) {
        return;
      }
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Requires a logged-in admin and POST, then reloads the security configuration on this machine
   * only. On success, HTML callers are redirected to the parent resource and other formats get a
   * JSON success.
   */
  private void updateSecurityConfig(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[14];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[15]);
    }
    // A false return means postOnlyOperation has already answered the request, so the handler
    // stops without touching the security manager.
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      SiteManager.getInstance().getSecurityManager().updateSecurityConfigLocal();
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      // Only a true return ends the handler here. On false, control continues to the success
      // response below.
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Same flow as updateSecurityConfig, but it reloads the token configuration locally and uses the
   * view at strings[62] for errors.
   */
  private void updateTokenConfig(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[62];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[63]);
    }
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      SiteManager.getInstance().getSecurityManager().updateTokenConfigLocal();
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Same flow again, for refreshing permissions on this machine. Errors render with the view at
   * strings[53].
   */
  private void refreshPermission(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[53];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[52]);
    }
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      SiteManager.getInstance().getSecurityManager().refreshPermissionLocal();
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Same flow, for reloading the identity store on this machine. Errors render with the view at
   * strings[42].
   */
  private void updateIdentityStore(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[42];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[41]);
    }
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      SiteManager.getInstance().getSecurityManager().updateIdentityStoreLocal();
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * POST only. The parameter named strings[23] must hold a JSON object whose key of the same name
   * holds an array; each element's text is parsed by FQServiceName.fromJSONString. If the key is
   * absent, nothing is deployed, yet success is still reported.
   */
  private void deployServices(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    boolean flagOnEntry = flag;
    String viewPath = strings[61];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      // This string is itself parsed as a JSON object below; a parse error that is not an
      // AdminException propagates to service.
      String servicesArrayJSONString = RequestUtil.getRequiredParameterIgnoreCase(strings[23], request);
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        return;
      }
      JSONObject servicesJSONObj = new JSONObject(servicesArrayJSONString);
      JSONArray servicesJSONArray = null;
      if (servicesJSONObj.has(strings[23]))
      {
        servicesJSONArray = servicesJSONObj.getJSONArray(strings[23]);
        List<FQServiceName> serviceNames = new ArrayList();
        // Three array elements yield three names passed together in one deployServicesLocal call.
        // When flag was true on entry, the loop stops after the first element, so only that one is
        // deployed.
        for (int i = 0; i < servicesJSONArray.length(); i++)
        {
          String service = servicesJSONArray.get(i).toString();
          serviceNames.add(FQServiceName.fromJSONString(service));
          if (flagOnEntry) {
            break;
          }
        }
        // The second argument is passed as true on every call from this servlet.
        this.serviceManager.deployServicesLocal(serviceNames, true);
      }
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(request, response);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, request);
  }
  
  /**
   * Requires a logged-in admin and POST. AdminMacros builds the Cluster from the request, and any
   * messages it records are sent before the protocol is applied to this machine.
   */
  private void applyClusterProtocol(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[5];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[6]);
    }
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      Cluster cluster = AdminMacros.buildClusterFromRequest(req);
      
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
      this.clusterManager.applyClusterProtocolLocal(cluster);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Mirrors deployServices and reads the same parameter and key, but passes the collected names to
   * undeployServicesLocal, which takes no second argument. Errors render with the view at
   * strings[22].
   */
  private void undeployServices(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    boolean flagOnEntry = flag;
    String viewPath = strings[22];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      String servicesArrayJSONString = RequestUtil.getRequiredParameterIgnoreCase(strings[23], request);
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        return;
      }
      JSONObject servicesJSONObj = new JSONObject(servicesArrayJSONString);
      JSONArray servicesJSONArray = null;
      if (servicesJSONObj.has(strings[23]))
      {
        servicesJSONArray = servicesJSONObj.getJSONArray(strings[23]);
        List<FQServiceName> serviceNames = new ArrayList();
        for (int i = 0; i < servicesJSONArray.length(); i++)
        {
          String service = servicesJSONArray.get(i).toString();
          serviceNames.add(FQServiceName.fromJSONString(service));
          if (flagOnEntry) {
            break;
          }
        }
        this.serviceManager.undeployServicesLocal(serviceNames);
      }
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(request, response);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, request);
  }
  
  /**
   * The admin check applies only when a site is configured. On an unconfigured machine any caller
   * may set the connection, which is how a new machine gets its first one.
   */
  private void updateConfigStoreConnection(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[106];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if ((this.siteManager.isSiteConfigured()) && 
      (!adminRequest.isLoggedInAdmin())) {
      AdminMacros.throwResourceNotFoundException(strings[86]);
    }
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      String cscJSONString = RequestUtil.getRequiredParameterIgnoreCase(strings[107], req);
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
      ConfigStoreConnection csc = ConfigStoreConnection.fromJSONString(cscJSONString);
      this.siteManager.updateConfigStoreConnLocal(csc);
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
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
   * POST only, with no login check. The raw JSON text from the parameter at strings[18] is handed
   * unparsed to the extension manager.
   */
  private void registerExtension(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[19];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      String extensionJSONString = RequestUtil.getRequiredParameterIgnoreCase(strings[18], req);
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
      this.extensionManager.registerExtensionLocal(extensionJSONString);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Uses the same parameter name as registerExtension, strings[18], but unregisters the extension
   * and shows errors with the view at strings[32].
   */
  private void unregisterExtension(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[32];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      String extensionJSONString = RequestUtil.getRequiredParameterIgnoreCase(strings[18], req);
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
      this.extensionManager.unregisterExtensionLocal(extensionJSONString);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Requires a logged-in admin and POST. The asynchronous flag is read from the parameter named
   * strings[64] and normalized before Boolean.valueOf parses it.
   */
  private void startServerMachine(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[65];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[66]);
    }
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      String asynchronousStr = RequestUtil.getParameterIgnoreCase(strings[64], req);
      // A missing or empty value takes the default strings[56]. A value matching strings[58] or
      // strings[59], ignoring case, becomes strings[59]. Any other text is kept as is, so
      // Boolean.valueOf yields true only for "true" in any case: "True" gives true, and "yes"
      // gives false.
      if ((asynchronousStr == null) || (asynchronousStr.equals(""))) {
        asynchronousStr = strings[56];
      } else if (asynchronousStr.equalsIgnoreCase(strings[58]) || (asynchronousStr.equalsIgnoreCase(strings[59]))) {
        asynchronousStr = strings[59];
      }
      this.serverMachineManager.startServerMachineLocal(Boolean.valueOf(asynchronousStr));
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Mirrors startServerMachine with the same normalization, but reads the flag from the parameter
   * named strings[54] and stops this machine.
   */
  private void stopServerMachine(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[57];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[55]);
    }
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      String asynchronousStr = RequestUtil.getParameterIgnoreCase(strings[54], req);
      if ((asynchronousStr == null) || (asynchronousStr.equals(""))) {
        asynchronousStr = strings[56];
      } else if (asynchronousStr.equalsIgnoreCase(strings[58]) || (asynchronousStr.equalsIgnoreCase(strings[59]))) {
        asynchronousStr = strings[59];
      }
      this.serverMachineManager.stopServerMachineLocal(Boolean.valueOf(asynchronousStr));
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Requires a logged-in admin and POST. The required parameter at strings[46] goes straight to
   * the dataspace manager, which updates the data store connection on this machine.
   */
  private void updateDataStoreConnection(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[44];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[45]);
    }
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      String dbci = RequestUtil.getRequiredParameterIgnoreCase(strings[46], req);
      SiteManager.getInstance().getDataspaceManager().updateDataStoreConnectionLocal(dbci);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Requires a logged-in admin and POST. The new config and the machine description are both built
   * from the request. Messages are checked after each build, so a failure in the first build stops
   * before the second one runs.
   */
  private void editServerMachine(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[34];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[33]);
    }
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      ServerMachineConfig newConfig = AdminMacros.buildServerMachineConfigFromRequest(req);
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
      ServerMachine svrMachine = AdminMacros.buildServerMachineFromRequest(req);
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
      this.serverMachineManager.editServerMachineLocal(svrMachine, newConfig);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Requires a logged-in admin and POST. After the machine unregisters locally, TomcatController
   * makes three processRequest calls, with strings[12], strings[9] and strings[13] in that order.
   * Each call shares strings[8] and the request's response format name.
   */
  private void unregisterServerMachine(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    String viewPath = strings[11];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[10]);
    }
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      this.serverMachineManager.unregisterServerMachineLocal();
      
      TomcatController tomcatController = TomcatControllerFactory.getInstance();
      tomcatController.processRequest(strings[12], strings[8], adminRequest.getResponseFormat().toString());
      tomcatController.processRequest(strings[9], strings[8], adminRequest.getResponseFormat().toString());
      tomcatController.processRequest(strings[13], strings[8], adminRequest.getResponseFormat().toString());
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(request, response);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, request);
  }
  
  /**
   * Requires a logged-in admin and accepts any method. A non-empty URL parameter clears only that
   * URL's data-source cache. Otherwise the general cache is cleared, filtered by type, key and
   * region.
   */
  private void clearRestCache(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[26];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[24]);
    }
    try
    {
      String url = RequestUtil.getParameterIgnoreCase(strings[31], req);
      JSONObject jResp = null;
      if ((url != null) && (!url.isEmpty()))
      {
        RestConfigManager.clearLocalRestDataSourcesCache(url);
        
        jResp = AdminMacros.createJSONSuccessObject(null);
      }
      else
      {
        String cacheType = RequestUtil.getParameterIgnoreCase(strings[25], req);
        String restCacheKey = RequestUtil.getParameterIgnoreCase(strings[29], req);
        String restCacheRegion = RequestUtil.getParameterIgnoreCase(strings[28], req);
        // The key and region must be given together. A key alone adds strings[27], a region alone
        // adds strings[30], and neither passes both nulls to clearLocalRestCache.
        if ((restCacheKey != null) && (restCacheRegion == null)) {
          adminRequest.addMessage(strings[27]);
        }
        if ((restCacheKey == null) && (restCacheRegion != null)) {
          adminRequest.addMessage(strings[30]);
        }
        if (adminRequest.hasMessages())
        {
          AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath);
          return;
        }
        jResp = RestConfigManager.clearLocalRestCache(cacheType, restCacheKey, restCacheRegion, null);
      }
      // The JSON result is stored before setJSONResponseSuccess is called on the same request.
      req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jResp);
      AdminMacros.setJSONResponseSuccess(null, req);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
  }
  
  /**
   * Requires a logged-in admin. Unlike the other POST-only handlers, it runs postOnlyOperation
   * inside the try, so an AdminException from that check is also turned into a message.
   */
  private void reinitializeRest(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[105];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[93]);
    }
    try
    {
      if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
        return;
      }
      RestConfigManager.reinitializeRestLocal();
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Requires a logged-in admin and accepts any method. Calls enableServicesDirectoryLocal with
   * true; disableServicesDirectory makes the same call with false and shares the same error view,
   * strings[51].
   */
  private void enableServicesDirectory(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[51];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[110]);
    }
    try
    {
      RestConfigManager.enableServicesDirectoryLocal(true, null);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  private void disableServicesDirectory(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[51];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[50]);
    }
    try
    {
      RestConfigManager.enableServicesDirectoryLocal(false, null);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Requires a logged-in admin. The old name is read from the same parameter key, strings[83],
   * used for the host name in the root JSON. The manager is fetched from siteManager on each call
   * rather than from the field.
   */
  private void renameServerMachine(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[50]);
    }
    try
    {
      String oldMachineName = RequestUtil.getRequiredParameterIgnoreCase(strings[83], req);
      String newMachineName = RequestUtil.getRequiredParameterIgnoreCase(strings[104], req);
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), null)) {
        return;
      }
      this.siteManager.getServerMachineManager().renameServerMachineLocal(oldMachineName, newMachineName);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), null)) {
        return;
      }
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Requires a logged-in admin. The flag read from strings[39], the same text as this action's
   * name, is required. The strings[38] and strings[37] flags are optional and count as false when
   * missing or empty: "TRUE" gives true, while "1" gives false.
   */
  private void enableSSL(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[40];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(strings[39]);
    }
    try
    {
      String enableSSLAtAgent = RequestUtil.getRequiredParameterIgnoreCase(strings[39], req);
      String resetAllStr = RequestUtil.getParameterIgnoreCase(strings[38], req);
      boolean resetAll = false;
      if ((resetAllStr != null) && (resetAllStr.length() > 0)) {
        resetAll = Boolean.valueOf(resetAllStr).booleanValue();
      }
      String makeSelfTrustingStr = RequestUtil.getParameterIgnoreCase(strings[37], req);
      boolean makeSelfTrusting = false;
      if ((makeSelfTrustingStr != null) && (makeSelfTrustingStr.length() > 0)) {
        makeSelfTrusting = Boolean.valueOf(makeSelfTrustingStr).booleanValue();
      }
      SSLManager.enableSSLLocal(Boolean.valueOf(enableSSLAtAgent), null, null, makeSelfTrusting, resetAll);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(req, resp);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, req);
  }
  
  /**
   * Calls restartServersLocal with no login or method check. Any exception becomes a message sent
   * with the view at strings[43]; on success nothing is added to the response here.
   */
  private void restartServers(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[43];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    try
    {
      SSLManager.restartServersLocal();
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
  }
  
  /**
   * The reset flag is read from strings[37] before the try, with the same empty-means-false rule
   * as enableSSL. Any exception during removal becomes a message.
   */
  private void removeSSLConfiguration(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[67];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    
    String resetAllStr = RequestUtil.getParameterIgnoreCase(strings[37], req);
    boolean resetAll = false;
    if ((resetAllStr != null) && (resetAllStr.length() > 0)) {
      resetAll = Boolean.valueOf(resetAllStr).booleanValue();
    }
    try
    {
      SSLManager.removeSSLConfigurationLocal(resetAll);
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
  }
  
  /**
   * exportCertificateLocal must return at least three entries: index 0 the stream, index 1 a
   * length whose text Integer.valueOf parses, and index 2 the text passed as the download's name.
   * For example, a stream, "2048" and a name lead to a 2048-byte download response.
   */
  private void downloadCertificate(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[109];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    try
    {
      String certId = RequestUtil.getRequiredParameterIgnoreCase(strings[108], req);
      
      List<Object> certificateDetails = SSLManager.exportCertificateLocal(certId, null);
      InputStream inputStream = null;
      int expectedLen = 0;
      // This plain Exception is not caught by the AdminException handler below, so it reaches
      // service and is rethrown as ServletException.
      if ((certificateDetails == null) || (certificateDetails.size() < 3)) {
        throw new Exception(AdminRestLogCode.CERTIFICATE_NOT_FOUND.message());
      }
      inputStream = (InputStream)certificateDetails.get(0);
      expectedLen = Integer.valueOf(certificateDetails.get(1).toString()).intValue();
      // A null stream or a length of 0 is treated the same as a missing certificate.
      if ((inputStream != null) && (expectedLen != 0)) {
        AdminMacros.handleDownloadFileResponse(req, resp, adminRequest, certificateDetails.get(2).toString(), expectedLen, inputStream);
      } else {
        throw new Exception(AdminRestLogCode.CERTIFICATE_NOT_FOUND.message());
      }
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
  }
  
  /**
   * POST only, with no login check. The boolean result goes into a new JSON object under
   * strings[21], which is also this action's name, and is stored as the JSON response attribute.
   */
  private void isSSLEnabled(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[20];
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    
    boolean isSSLEnabled = false;
    try
    {
      isSSLEnabled = SSLManager.isSSLEnabledLocal();
      JSONObject jResp = new JSONObject();
      jResp.put(strings[21], isSSLEnabled);
      req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jResp);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
  }
  
  /**
   * POST only, with no login check. The keystore path relative to etc, from strings[48], and its
   * password, from strings[47], are both read before the try and passed to SSLManager together.
   */
  private void updateWebServerKeystore(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String viewPath = strings[20];
    if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), viewPath, null)) {
      return;
    }
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    
    String keystorePathInEtc = RequestUtil.getRequiredParameterIgnoreCase(strings[48], req);
    
    String keystorePass = RequestUtil.getRequiredParameterIgnoreCase(strings[47], req);
    try
    {
      SSLManager.updateWebServerKeystoreConfig(keystorePathInEtc, keystorePass, null);
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), viewPath)) {
        return;
      }
    }
  }
  
  /**
   * POST only, and reachable on an unconfigured site. The JSON parameter is parsed by
   * parseDataItem, and any problem there shows up as request messages, not as an exception.
   */
  private void validateDataItem(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    boolean flagOnEntry = flag;
    String viewPath = strings[3];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      String dataItemJSONString = RequestUtil.getRequiredParameterIgnoreCase(strings[4], request);
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        return;
      }
      DataItem dataItem = parseDataItem(adminRequest, dataItemJSONString);
      // parseDataItem reports failure through messages, so this check, not a null test, decides
      // whether validation runs.
      if (adminRequest.hasMessages())
      {
        AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath);
        return;
      }
      DataItemValidationResult vRes = null;
      try
      {
        vRes = DataspaceManager.validateItemLocal(dataItem);
      }
      catch (Exception e)
      {
        // Any failure during validation, not just an AdminException, yields two messages:
        // strings[2] followed by the exception's own message. It is also logged at SEVERE level
        // together with the submitted JSON.
        adminRequest.addMessage(strings[2]);
        adminRequest.addMessage(e.getMessage());
        this.logger.log(Level.SEVERE, AdminRestLogCode.ERROR_VALIDATING_DATASPACE_ITEM.params(new String[] { dataItemJSONString }), e);
        AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath);
        return;
      }
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
      {
        // For HTML, a valid item redirects to the parent. Otherwise the single result is wrapped
        // in a one-entry map keyed by the local host and forwarded to the view. When flag was true
        // on entry, control continues past both.
        if (vRes.isValid())
        {
          AdminMacros.redirectToParent(request, response);
          if (!flagOnEntry) {
            return;
          }
        }
        List<DataItemValidationResult> vResList = new ArrayList();
        vResList.add(vRes);
        Map<String, List<DataItemValidationResult>> vResMap = new HashMap();
        vResMap.put(IPUtil.getLocalHost(), vResList);
        request.setAttribute(RequestScopeAttributes.DATA_VALIDATION_RESULTS, vResMap);
        getServletContext().getRequestDispatcher(viewPath).forward(request, response);
        if (!flagOnEntry) {
          return;
        }
      }
      // JSON callers get convertToJSON1 of the single result, labeled with the local host name.
      request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, DataItemValidationResult.convertToJSON1(vRes, IPUtil.getLocalHost()));
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        return;
      }
    }
  }
  
  /**
   * POST only. Validates every data item on this machine. For HTML, one invalid result is enough
   * to skip the redirect: three results with one invalid give false and forward to the strings[3]
   * view, and an empty list counts as all valid.
   */
  private void validateAllDataItems(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    boolean flagOnEntry = flag;
    String viewPath = strings[49];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPath, null)) {
      return;
    }
    try
    {
      List<DataItemValidationResult> vResults = SiteManager.getInstance().getDataspaceManager().validateAllItemsLocal();
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
      {
        boolean result = true;
        Iterator resultIterator = vResults.iterator();
        while (resultIterator.hasNext())
        {
          DataItemValidationResult vRes = (DataItemValidationResult)resultIterator.next();
          if (!vRes.isValid()) {
            result = false;
          }
        }
        if (result)
        {
          AdminMacros.redirectToParent(request, response);
          if (!flagOnEntry) {
            return;
          }
        }
        Map<String, List<DataItemValidationResult>> vResMap = new HashMap();
        vResMap.put(IPUtil.getLocalHost(), vResults);
        request.setAttribute(RequestScopeAttributes.DATA_VALIDATION_RESULTS, vResMap);
        getServletContext().getRequestDispatcher(strings[3]).forward(request, response);
        if (!flagOnEntry) {
          return;
        }
      }
      // JSON callers get the whole result list, converted with convertToJSON and labeled with the
      // local host.
      request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, DataItemValidationResult.convertToJSON(vResults, IPUtil.getLocalHost()));
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        return;
      }
    }
  }
  
  /**
   * Works in three stages: an emptiness check, JSON parsing, and DataItem.fromJson. The first
   * stage to fail adds its own message and returns null. Failures in the last two are also logged
   * at WARNING level, naming the parameter at strings[4].
   */
  private DataItem parseDataItem(AdminRequest adminRequest, String dataItemJSONString)
    throws Exception
  {
    try
    {
      if (DataspaceUtil.isEmptyString(dataItemJSONString))
      {
        adminRequest.addMessage(strings[17]);
        return null;
      }
      JSONObject dataItemJSON = null;
      try
      {
        dataItemJSON = new JSONObject(dataItemJSONString);
      }
      catch (Exception e)
      {
        // A parse failure records the fixed strings[16] message rather than the parser's own text.
        adminRequest.addMessage(strings[16]);
        this.logger.log(Level.WARNING, AdminRestLogCode.PARAMETER_INVALID.params(new String[] { strings[4] }));
        return null;
      }
      if (dataItemJSON == null) {
        return null;
      }
      DataItem dataItem = null;
      try
      {
        dataItem = DataItem.fromJson(dataItemJSON);
      }
      catch (Exception e)
      {
        // Here the exception's own message reaches the caller, so DataItem.fromJson decides the
        // wording.
        adminRequest.addMessage(e.getMessage());
        this.logger.log(Level.WARNING, AdminRestLogCode.PARAMETER_INVALID.params(new String[] { strings[4] }));
        return null;
      }
      return dataItem;
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Reachable with or without a configured site. The service id from strings[1] is optional and
   * passed on as is, possibly null. The resulting State's text goes under strings[0], and the
   * response is sent with sendJSONResponseSuccess, not set.
   */
  private void startService(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    JSONObject respObj = new JSONObject();
    try
    {
      String serviceId = RequestUtil.getParameterIgnoreCase(strings[1], request);
      
      State status = SiteManager.getInstance().getPlatformServicesManager().startServiceLocal(serviceId);
      respObj.put(strings[0], status.toString());
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null)) {
        return;
      }
    }
    // When an AdminException leaves no message to send, respObj is still empty at this point and
    // is sent as the success body.
    AdminMacros.sendJSONResponseSuccess(respObj, request);
  }
  
  /**
   * Same flow as startService, but asks the platform services manager to stop the service and
   * reports the State it returns.
   */
  private void stopService(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    JSONObject respObj = new JSONObject();
    try
    {
      String serviceId = RequestUtil.getParameterIgnoreCase(strings[1], request);
      
      State status = SiteManager.getInstance().getPlatformServicesManager().stopServiceLocal(serviceId);
      respObj.put(strings[0], status.toString());
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null)) {
        return;
      }
    }
    AdminMacros.sendJSONResponseSuccess(respObj, request);
  }
  
  /**
   * Same flow as startService, but only reads the current State for the id, without changing it.
   */
  private void getServiceStatus(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    JSONObject respObj = new JSONObject();
    try
    {
      String serviceId = RequestUtil.getParameterIgnoreCase(strings[1], request);
      
      State status = SiteManager.getInstance().getPlatformServicesManager().getServiceStatusByIdLocal(serviceId);
      respObj.put(strings[0], status.toString());
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null)) {
        return;
      }
    }
    AdminMacros.sendJSONResponseSuccess(respObj, request);
  }
}
