/*
 * Wraps one incoming admin HTTP request and decides who is calling and with what privilege. The
 * constructor derives the base URL, context name, request path and query string, then parseRequest
 * reads the response format, splits the path into tokens that pick the request type, and collects
 * the token and privilege cookies; finally it registers an AdminOperationContext that later steps
 * add request properties to. validateClientIP checks the caller's address against allow lists,
 * local addresses and site machines. validateSecurity then finds the user through web adaptor
 * credentials, a token parameter, the token cookie and a shared-key parameter, in that order,
 * derives a privilege and, for HTML responses, issues new token and privilege cookies. The static
 * security switch and decoded constants are shared by every instance.
 */
package com.esri.arcgis.discovery.admin.rest;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.CSRFProtector;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.PrivilegeCookie;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.util.CookieFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.SecurityHeaders;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class AdminRequest
{
  /**
   * Decoded once in the static block; appended after the context name to form the context path,
   * used to cut base URLs, and compared with the referer's path segment in
   * getUsernameFromTokenCookie.
   */
  private static final String contextSegment;
  /**
   * Shared by all requests; true after class loading until configureSecurity overrides it. When
   * false, validateSecurity grants ADMINISTER to every admin request without looking for a user.
   */
  private static boolean securityEnabled;

  /**
   * Privilege cookie lifetime in seconds; it matches the expiry stored inside the PrivilegeCookie
   * value, 300 s × 1000 = 300000 ms after issue.
   */
  public static final int AGS_PRIVILEGE_COOKIE_INTERVAL = 300;
  /**
   * Token cookie lifetime in seconds, passed to CookieFactory when validateSecurity issues a new
   * token cookie.
   */
  public static final int AGS_TOKEN_COOKIE_INTERVAL = 600;
  public static final String FORMAT_PARAM = "";
  public static final String CALLBACK_PARAM = "";
  /**
   * Set by parseRequest: HTML when no format is given, INVALID when the given name matches no
   * ResponseFormat constant.
   */
  private ResponseFormat responseFormat = null;
  /**
   * Non-empty pieces of the decoded relative path, in order; the first piece chooses requestType.
   */
  private List<String> uriTokens = new ArrayList();
  /**
   * Set by parseRequest, but validateSecurity rewrites it to LOGIN when no user can be identified,
   * so callers should read it after validation.
   */
  private AdminResourceType requestType = null;
  private List<String> messages = new ArrayList();

  /**
   * Defaults to 500 until a caller picks another code through the fluent setter.
   */
  private int responseErrorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
  private String baseUrl = null;
  private String fqBaseUrl = null;
  private String relativeRequestPath = null;
  /**
   * Concatenation of fqBaseUrl, the decoded relative path and the query string;
   * getUndecodedFQRequestURL builds the same shape from the raw URI.
   */
  private String fqRequestUrl = null;
  private String queryString = null;
  private String contextName = null;
  private String rawRequestPath = null;
  private String requestPath = null;
  /**
   * Filled only for multipart requests, so it stays null otherwise; read by the format lookup and
   * the token parameter lookup.
   */
  private List<FileItem> multipartContent = null;
  private boolean multipart = false;
  /**
   * Found among the request cookies by parseRequest, or replaced by the cookie validateSecurity
   * has just added to the response.
   */
  private Cookie tokenCookie = null;
  private Cookie privilegeCookie = null;
  private Privilege privilege = null;
  private String loggedInUser = null;
  private HttpServletRequest request = null;
  private HttpServletResponse response = null;
  private String referer = null;

  /**
   * Set true only by the token parameter path and the shared-key path; cookie and web adaptor
   * logins leave it false.
   */
  private boolean tokenAuthenticated = false;

  /**
   * Lets repeated validateSecurity(false) calls return at once; it is also set when validation
   * ends in an exception.
   */
  private boolean securityValidated = false;

  /**
   * Set to false once checkWebAdapterAuth has decrypted a user name with the web adaptor shared
   * key.
   */
  private boolean unencryptedUser = true;

  public static boolean debugToggle;

  /**
   * Fifty constants decoded in the static block and looked up by index throughout the class.
   */
  private static final String[] strings;

  /**
   * Reads a Properties object stored as a servlet context attribute and parses one entry;
   * Boolean.parseBoolean yields false for a missing entry or any text other than true in any case,
   * which switches security checks off. A missing attribute makes getProperty throw
   * NullPointerException.
   */
  public static void configureSecurity(ServletContext servletCtx)
  {
    securityEnabled = Boolean.parseBoolean(((Properties) servletCtx.getAttribute(strings[8])).getProperty(strings[9]));
  }

  public AdminRequest(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // Must run before anything reads parameters, because the servlet API ignores a character
    // encoding set after the request body has been parsed.
    request.setCharacterEncoding(strings[49]);

    // The base URL comes from proxy headers when present; the context name is the first path
    // segment after the host of that URL.
    this.baseUrl = buildBaseUrl(request);
    this.fqBaseUrl =  (this.baseUrl + "" + contextSegment);
    this.contextName = getFirstPathSegment(this.baseUrl);

    String contextPath = request.getContextPath();
    // The URI is decoded before the context path is removed; String.replace removes every
    // occurrence of the context path, not only the leading one.
    this.relativeRequestPath = URLDecoder.decode(request.getRequestURI(), strings[49]).replace(contextPath, "");
    // The raw path keeps spaces as decoded, while requestPath below has them encoded as plus signs
    // by AdminMacros.
    this.rawRequestPath = ("" + this.contextName + "" + contextSegment + this.relativeRequestPath);
    this.requestPath = ("" + this.contextName + "" + contextSegment +AdminMacros.encodeHtmlSpacesAsPlus(this.relativeRequestPath) );

    // A missing query string becomes empty so the URL concatenations below never contain the text
    // null.
    this.queryString = request.getQueryString();
    if (this.queryString != null) {
      if ((!this.queryString.isEmpty()) && (!this.queryString.startsWith("")))
      {
        this.queryString = ("" + this.queryString);
        if (ResponseFormat.controlFlag != 0)
        {
          debugToggle = ! debugToggle;
          this.queryString = "";
        }
      }
    }
    else {
      this.queryString = "";
    }

    this.fqRequestUrl = (this.fqBaseUrl + this.relativeRequestPath + this.queryString);

    this.request = request;
    this.response = response;

    // Must run after relativeRequestPath is set, since parseRequest tokenizes that path.
    parseRequest(request);

    // Registered last so buildRequestProperties sees the fully populated request; validateSecurity
    // and the token lookups later fetch this context through
    // AdminOperationContextManager.getContext().
    AdminOperationContext context = new AdminOperationContext();
    context.setRequestProperties( AdminMacros.buildRequestProperties(this) );
    AdminOperationContextManager.registerContext(context);
  }

  public HttpServletRequest getRequest()
  {
    return this.request;
  }
  public HttpServletResponse getResponse() {
    return this.response;
  }

  /**
   * Compares the web adaptor ID header with every configured adaptor, ignoring case. A missing
   * header never matches, and an AdminException from the site manager is swallowed, both giving
   * false.
   */
  public boolean isWebAdaptorRequest() {
    boolean result = false;
    try {
      String webAdaptorIDHeader = RequestUtil.getHeaderIgnoreCase(strings[26], this.request);

      WebAdaptor[] configuredWebAdaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();

      for (WebAdaptor webadaptorObj : configuredWebAdaptors) {
        if (webadaptorObj.getId().equalsIgnoreCase(webAdaptorIDHeader)) {
          result = true;
          break;
        }
        if (ResponseFormat.controlFlag != 0) {
          break;
        }
      }
    } catch (AdminException ae) {
    }
    return result;
  }

  public ResponseFormat getResponseFormat() {
    return this.responseFormat;
  }

  public AdminResourceType getRequestType() {
    return this.requestType;
  }

  public List<String> getURITokens() {
    return this.uriTokens;
  }

  public String getRequestPath() {
    return this.requestPath;
  }

  public String getRelativeRequestPath() {
    return this.relativeRequestPath;
  }

  public String getContextPath() {
    // Built from contextName; when getFirstPathSegment found no segment, contextName is null and
    // the text null appears in the result.
    return "" + this.contextName + "" + contextSegment;
  }

  public String getContextName() {
    return "" + this.contextName;
  }

  public List<String> getMessages() {
    return this.messages;
  }

  public boolean hasMessages() {
    if (this.messages.size() > 0) {
      return true;
    }
    return false;
  }

  public void addMessage(String msg) {
    this.messages.add(msg);
  }

  public int getResponseErrorCode()
  {
    return this.responseErrorCode;
  }

  /**
   * Returns this so the call can be chained while building an error response.
   */
  public AdminRequest setResponseErrorCode(int responseErrorCode) {
    this.responseErrorCode = responseErrorCode;
    return this;
  }

  public String getFQRequestURL()
  {
    return this.fqRequestUrl;
  }

  /**
   * Unlike getFQRequestURL, uses the undecoded request URI, with the same base URL and query
   * string.
   */
  public String getUndecodedFQRequestURL() {
    String contextPath = this.request.getContextPath();
    String requestUrl = this.request.getRequestURI().replace(contextPath, "");

    return this.fqBaseUrl + requestUrl + this.queryString;
  }

  public String getFQBaseURL() {
    return this.fqBaseUrl;
  }

  public List<FileItem> getMultipartContent() {
    return this.multipartContent;
  }

  public boolean isMultipart() {
    return this.multipart;
  }

  /**
   * loggedInUser is cleared again when privilege checks fail, so this only reports users that
   * passed validateSecurity.
   */
  public boolean isLoggedIn() {
    if (this.loggedInUser != null) {
      return true;
    }
    return false;
  }

  public String getLoggedInUser() {
    return this.loggedInUser;
  }

  /**
   * Also true for every request when security is disabled, since validateSecurity then sets
   * ADMINISTER.
   */
  public boolean isLoggedInAdmin() {
    return this.privilege == Privilege.ADMINISTER;
  }

  /**
   * Administrators count as publishers, so this is true for either privilege.
   */
  public boolean isLoggedInPublisher() {
    return (this.privilege == Privilege.PUBLISH) || (this.privilege == Privilege.ADMINISTER);
  }

  public Privilege getLoggedInUserPrivilege() {
    return this.privilege;
  }

  public boolean isLoggedInWebAdaptor() {
    return this.privilege == Privilege.WEBADAPTOR;
  }

  public Cookie getTokenCookie() {
    return this.tokenCookie;
  }

  public Privilege getPrivilege() {
    return this.privilege;
  }

   public Cookie getPrivilegeCookie() {
    return this.privilegeCookie;
  }

  private void parseRequest(HttpServletRequest request)
    throws Exception
  {
    String formatStr = null;

    // In a multipart body, form fields are not visible through getParameter, so the uploaded items
    // are searched first and the query parameter is only a fallback.
    if (ServletFileUpload.isMultipartContent(request)) {
      this.multipart = true;
      this.multipartContent = RequestUtil.getFilesFromRequest(request);

      for (FileItem fileItem : this.multipartContent) {
        if (fileItem.getFieldName().equalsIgnoreCase("")) {
          formatStr = fileItem.getString();
          break;
        }
      }
      if (formatStr == null)
        formatStr = RequestUtil.getParameterIgnoreCase("", request);
    }
    else {
      formatStr = RequestUtil.getParameterIgnoreCase("", request);
    }

    if (formatStr != null)
      try {
        // The name is upper-cased before valueOf, so any case is accepted; an unknown name makes
        // valueOf throw and lands in the INVALID branch.
        this.responseFormat = ResponseFormat.valueOf(StringUtil.normalize(formatStr, StringUtil.UPPER) );
      } catch (Exception e) {
        this.responseFormat = ResponseFormat.INVALID;
        if (ResponseFormat.controlFlag != 0)
          this.responseFormat = ResponseFormat.HTML;
      }
    else {
      // No format given at all means HTML, which is also the condition under which
      // validateSecurity issues cookies.
      this.responseFormat = ResponseFormat.HTML;
    }

    // Kept for getUsernameFromTokenCookie, which takes a different validation path when a referer
    // is present.
    this.referer = RequestUtil.getHeaderIgnoreCase(strings[6], request);

    String[] tokens = RequestUtil.decode(this.relativeRequestPath).split("");
    if (tokens != null) {
      for (String tokenVal : tokens) {
        // Empty pieces between separators are skipped, so only real path segments reach uriTokens.
        if ( !tokenVal.equals("") )
          this.uriTokens.add(tokenVal);
        if (ResponseFormat.controlFlag != 0)
          break;
      }
    }
    // Four constant names mark PUBLIC resources; every other first segment, and an empty path,
    // becomes ADMIN_SERVLETS, the only type validateSecurity authenticates.
    if (this.uriTokens.size() > 0) {
      String firstToken = this.uriTokens.get(0);

      if (firstToken.equalsIgnoreCase(AdminResourceType.WWW.toString())) {
        this.requestType = AdminResourceType.WWW; } else {
        if (firstToken.equalsIgnoreCase(AdminResourceType.LOGIN.toString())) {
          this.requestType = AdminResourceType.LOGIN; } else {
          if (firstToken.equalsIgnoreCase(strings[42]) || firstToken.equalsIgnoreCase(strings[43]) || firstToken.equalsIgnoreCase(strings[44]) || firstToken.equalsIgnoreCase(strings[41])) {
                this.requestType = AdminResourceType.PUBLIC; } else {
                this.requestType = AdminResourceType.ADMIN_SERVLETS;
              }
        }
      }
      if (ResponseFormat.controlFlag != 0)
        this.requestType = AdminResourceType.ADMIN_SERVLETS;
    }
    else this.requestType = AdminResourceType.ADMIN_SERVLETS;

    // getCookies returns null when the request carries none. Names are compared ignoring case, and
    // when a name repeats, the last matching cookie wins.
    Cookie[] cookies = request.getCookies();
    if (cookies != null)
      for (Cookie cookie : cookies) {
        if (cookie.getName().equalsIgnoreCase(strings[1])) {
          this.tokenCookie = cookie; } else {
          if (cookie.getName().equalsIgnoreCase(strings[4]))
            this.privilegeCookie = cookie;
        }
        if (ResponseFormat.controlFlag != 0)
          break;
      }
  }

  /**
   * Allows the caller when no site is configured, there is no security manager, or the allow list
   * is empty. Otherwise the address is tested in order against local host addresses, the local IP
   * and two constant patterns, the allow list by address or resolved host name, a host name
   * pattern, and finally configured machine names. String.matches treats each entry as a regular
   * expression that must match the whole address.
   */
  public boolean validateClientIP(HttpServletRequest request)
    throws Exception
  {
    SiteManager sitemgr = SiteManager.getInstance();
    if ((sitemgr == null) || (!sitemgr.isSiteConfigured())) {
      return true;
    }

    SiteSecurityManager securitymgr = sitemgr.getSecurityManager();
    if (securitymgr == null) {
      return true;
    }
    String[] allowedClientIPs = securitymgr.getSecurityConfig().getAllowedAdminAccessIPs();
    if ((allowedClientIPs == null) || (allowedClientIPs.length == 0)) {
      return true;
    }
    String remoteAddr = request.getRemoteAddr();

    if (remoteAddr == null) {
      // A request without a remote address is treated as an error rather than a denial.
      throw new Exception(strings[10]);
    }

    List localIPs = IPUtil.getAllIPsForLocalHost();
    Logger aslLogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    for (int i = 0; i < localIPs.size(); i++) {
      if (remoteAddr.matches((String)localIPs.get(i))) {
        return true;
      }
      if (ResponseFormat.controlFlag != 0) {
        break;
      }
    }

    if ((remoteAddr.matches(IPUtil.getLocalIP())) || (remoteAddr.matches(strings[19])) || (remoteAddr.matches(strings[18])))
    {
      return true;
    }

    String clientHostName = IPUtil.getHostFromIP(remoteAddr);
    // These two headers are read only for the debug message built at the end.
    String proxyHeader = this.request.getHeader(strings[25]);
    String hostHeader = this.request.getHeader(strings[24]);

    for (String ipToTest : allowedClientIPs) {
      if (ipToTest != null) {
        if ((remoteAddr.matches(ipToTest)) || ((clientHostName != null) && (clientHostName.matches(strings[20] + ipToTest))))
        {
          return true;
        }
      }
      if (ResponseFormat.controlFlag != 0) {
        break;
      }
    }

    // An address that does not resolve to a host name is denied here, before the machine name
    // checks.
    if (clientHostName == null) {
      aslLogger.debug(strings[16]);
      return false;
    }

    if (clientHostName.matches(strings[15])) {
      return true;
    }

    ServerMachine[] configuredMachines = null;
    if (sitemgr.getServerMachineManager() != null) {
      configuredMachines = sitemgr.getServerMachineManager().getAllServerMachines();
    }
    if ((configuredMachines != null) && (configuredMachines.length > 0)) {
      for (ServerMachine machineObj : configuredMachines) {
        // Each configured machine name is matched against the client host name used as the
        // pattern.
        if ((machineObj != null) && (machineObj.getMachineName() != null) && (machineObj.getMachineName().matches(clientHostName)))
        {
          return true;
        }
        if (ResponseFormat.controlFlag != 0) {
          break;
        }
      }
    }

    // The diagnostic text is built only at DEBUG level, so normal requests skip the string work.
    if (aslLogger.getLevel() == Level.DEBUG) {
      StringBuilder buf = new StringBuilder();
      buf.append(strings[22] + remoteAddr + strings[23] + clientHostName);
      buf.append(strings[17] + Arrays.asList(allowedClientIPs).toString());
      buf.append(strings[21] + localIPs.toString());
      buf.append(strings[13] + proxyHeader);
      buf.append(strings[14] + hostHeader);
      aslLogger.debug(buf.toString());
    }

    return false;
  }

  public void validateSecurity(boolean revalidate)
    throws Exception
  {
    SiteManager siteManager = SiteManager.getInstance();
    // When the site is not ready this returns without marking the request validated or setting a
    // privilege, so privilege stays null.
    if (!siteManager.isSiteReady()) {
      return;
    }

    if ((!revalidate) && (this.securityValidated)) {
      return;
    }

    // Security off: every request gets full administrative privilege.
    if (!securityEnabled) {
      this.privilege = Privilege.ADMINISTER;
      this.securityValidated = true;
      return;
    }

    // These resource types need no user, so they are marked validated without any lookup.
    switch (this.requestType) {
    case WWW:
    case LOGIN:
    case PUBLIC:
      this.securityValidated = true;
      return;
    }

    SiteSecurityManager securitymgr = siteManager.getSecurityManager();
    // Sources are tried in a fixed order: web adaptor credentials, the token parameter, the token
    // cookie, then the shared-key parameter. A user found earlier skips the later sources.
    LoginCredentials loginCreds = checkWebAdapterAuth(this.request, securitymgr);
    this.loggedInUser = loginCreds.username;
    String[] userRoles = loginCreds.roles;
    if (this.loggedInUser == null) {
      this.loggedInUser = getUsernameFromTokenParam(this.request, securitymgr);
      if (this.loggedInUser == null) {
        this.loggedInUser = getUsernameFromTokenCookie(this.request, securitymgr);
        if (this.loggedInUser == null) {
          this.loggedInUser = getUsernameFromSharedKey(this.request, securitymgr);
        }
        // No user from any source: the request is turned into a LOGIN request so the caller can
        // show the login page instead of the resource.
        if (this.loggedInUser == null) {
          this.requestType = AdminResourceType.LOGIN;
          this.securityValidated = true;
          return;
        }
      }
    }

    // A privilege cookie issued to the same user, compared ignoring case, is reused and skips role
    // lookup and cookie issuing; a cookie that cannot be parsed falls through to a fresh
    // computation.
    if (this.privilegeCookie != null)
    {
      PrivilegeCookie privCookie = PrivilegeCookie.fromString(this.privilegeCookie.getValue());

      if ((privCookie != null) && (privCookie.getUsername().equalsIgnoreCase(this.loggedInUser))) {
        this.privilege = privCookie.getPrivilege();

        AdminOperationContextManager.getContext().setRequestProperty(strings[3], this.privilege.toString());
        this.securityValidated = true;
        return;
      }
    }

    try
    {
      // Roles sent by the web adaptor decide the privilege directly; without them the security
      // manager computes the privilege from the user name.
      if ((userRoles != null) && (userRoles.length > 0)) {
        this.privilege = securitymgr.getPrivilegeForRoles(Arrays.asList(userRoles));

        if (ResponseFormat.controlFlag != 0) {
          this.privilege = securitymgr.computePrivilegeForUser(this.loggedInUser);
        }
      }
      else
      {
        this.privilege = securitymgr.computePrivilegeForUser(this.loggedInUser);
      }

      // Users below PUBLISH are rejected: the user is cleared first so isLoggedIn reports false
      // after the exception.
      if (this.privilege.value() < Privilege.PUBLISH.value())
      {
        this.loggedInUser = null;
        throw new InvalidTokenException(AdminRestLogCode.AUTH_FAIL_PRIVILEGES.message());
      }

      AdminOperationContextManager.getContext().setRequestProperty(strings[3], this.privilege.toString());

      // Only HTML responses without a token cookie get one. The first token is bound to the remote
      // address; when a referer exists, a second token bound to the referer, cut at a constant
      // marker when it occurs after position 0, is appended. getUsernameFromTokenCookie later
      // splits this combined value back into two tokens.
      if ((this.tokenCookie == null) && (getResponseFormat() == ResponseFormat.HTML))
      {
        Token token = generateAdminToken(this.loggedInUser, strings[5], this.request.getRemoteAddr(), null);

        String combinedAdminToken = token.getTokenString() + "";
        Cookie newCookie = null;

        String referer = RequestUtil.getHeaderIgnoreCase(strings[6], this.request);
        if (referer != null)
        {
            System.out.println(referer);
          int idx = referer.toLowerCase().indexOf(strings[0]);
          if (idx > 0) {
            referer = referer.substring(0, idx);
          }
          Token ipBasedtoken = generateAdminToken(this.loggedInUser, strings[2], referer, null);

          combinedAdminToken = combinedAdminToken + ipBasedtoken.getTokenString();
        }
        newCookie = CookieFactory.createNewCookie(strings[1], combinedAdminToken, AGS_TOKEN_COOKIE_INTERVAL);

        this.response.addCookie(newCookie);
        this.tokenCookie = newCookie;

      }

      if ((this.privilegeCookie == null) && (getResponseFormat() == ResponseFormat.HTML)) {
        // Expiry is now plus 300000 ms, five minutes, matching the 300-second cookie lifetime.
        PrivilegeCookie privCookie = new PrivilegeCookie(this.loggedInUser, this.privilege, System.currentTimeMillis() + 300000L);

        Cookie newCookie = CookieFactory.createNewCookie(strings[4], privCookie.toString(), AGS_PRIVILEGE_COOKIE_INTERVAL);

        this.response.addCookie(newCookie);
        this.privilegeCookie = newCookie;
      }
    } catch (AdminException e) {
      this.loggedInUser = null;
      throw new InvalidTokenException(AdminRestLogCode.AUTH_FAIL_PRIVILEGES.message());
    }
    finally {
      // Runs on success and on failure, so a later validateSecurity(false) returns immediately
      // either way.
      this.securityValidated = true;
    }
  }

  public String[] getPublicKeys() throws AdminException {
    try {
      // Any failure is reported as an AdminException with a fixed message.
      return SiteManager.getInstance().getPublicAndModulus();
    }
    catch (Exception e) {
      throw new AdminException(AdminRestLogCode.UNABLE_TO_GET_PUBLIC_KEYS.message());
    }
  }

  public String generateCSRFTag()
  {
    return CSRFProtector.generateCSRFFormTag(this.request);
  }

  public boolean isTokenAuthenticated() {
    return this.tokenAuthenticated;
  }

  /**
   * Both callers in this class pass null for the interval, leaving the expiry choice to the admin
   * token manager.
   */
  private Token generateAdminToken(String username, String client, String clientId, String intervalStr)
    throws Exception
  {
    TokenParams tp = new TokenParams();
    tp.setClient(client);
    tp.setId(clientId);
    tp.setUsername(username);
    tp.setExpires(intervalStr);
    return SiteManager.getInstance().getAdminTokenManager().generateToken(tp);
  }

  private TokenParams validateToken(String token, String referer, TokenManager tokenMgr, HttpServletRequest request)
    throws Exception
  {
    RequestParams requestParams = new RequestParams();
    // An explicit referer argument takes precedence; otherwise the request's referer header is
    // sent. The remote address and a forwarded-for header are passed too so the token manager can
    // check what the token was bound to.
    if (referer == null) {
      requestParams.setReferer(request.getHeader(strings[6]));
      if (ResponseFormat.controlFlag != 0) {
        requestParams.setReferer(referer); }
    }
    else {
      requestParams.setReferer(referer);
    }
    requestParams.setRemoteIPAddr(request.getRemoteAddr());
    requestParams.setxForwardedFor(request.getHeader(strings[40]));

    return tokenMgr.validateToken(token, requestParams);
  }

  /**
   * Splits the cookie value into the address-bound first token and the optional referer-bound
   * second token, matching how validateSecurity built it. Without a referer, the first token is
   * checked by the admin token manager, then by the portal on a federated server. With a referer,
   * only referers whose path segment equals the context segment are considered, and the second
   * token is checked first.
   */
  private String getUsernameFromTokenCookie(HttpServletRequest request, SiteSecurityManager securitymgr)
    throws Exception
  {
    if (this.tokenCookie == null) {
      return null;
    }

    String cookieVal = this.tokenCookie.getValue();
    String[] tokenValues = cookieVal.split("");
    String firstToken = tokenValues[0];
    String secondToken = null;
    if (tokenValues.length > 1) {
      secondToken = tokenValues[1];
    }

    TokenParams tokenParams = null;
    if (this.referer == null) {
      try {
        tokenParams = validateToken(firstToken, null, SiteManager.getInstance().getAdminTokenManager(), request);
      }
      catch (Exception e) {
        if (securitymgr.isFederatedServer())
        {
          tokenParams = validateToken(firstToken, null, ArcGISPortal.getArcGISPortal(securitymgr.getSecurityConfig()), request);

          if (tokenParams != null)
          {
            AdminOperationContextManager.getContext().setRequestProperty(strings[38], firstToken);
          }
          if (ResponseFormat.controlFlag != 0) {
            throw e;
          }
        }
        else {
          throw e;
        }
      }
    }
    else {
      String cookiePath = extractPathSegment(this.referer);
      // A referer from another context yields no user, which lets the lookup continue with the
      // shared-key parameter.
      if (!cookiePath.equalsIgnoreCase(contextSegment)) {
        return null;
      }

      Exception exception = null;
      try {
        tokenParams = validateToken(secondToken, null, SiteManager.getInstance().getAdminTokenManager(), request);
      }
      catch (Exception e)
      {
        if (securitymgr.isFederatedServer())
        {
          try
          {
            // The portal check uses the first token as the token and the second token as the
            // referer value.
            tokenParams = validateToken(firstToken, secondToken, ArcGISPortal.getArcGISPortal(securitymgr.getSecurityConfig()), request);
          }
          catch (Exception e2)
          {
            throw new InvalidTokenException(e2);
          }

          if (tokenParams != null) {
            AdminOperationContextManager.getContext().setRequestProperty(strings[38], firstToken);

            AdminOperationContextManager.getContext().setRequestProperty(strings[6], secondToken);

            return tokenParams.getUsername();
          }
        }

        // Last resort for the referer path: the address-bound first token checked by the admin
        // token manager.
        tokenParams = validateToken(firstToken, null, SiteManager.getInstance().getAdminTokenManager(), request);

        AdminOperationContextManager.getContext().setRequestProperty(strings[38], secondToken);
      }

      ConfigStore configStore = securitymgr.getConfigStore();
      SecurityConfig securityConfig = securitymgr.getSecurityConfig();
      // With web adaptor authentication and no direct access allowed, a token used outside the web
      // adaptor is accepted only for the super user or the site key.
      if (securityConfig.getAuthMode() == AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION) {
        if (!securityConfig.isAllowDirectAccess())
        {
          if (!isWebAdaptorRequest()) {
            String tokenUser = tokenParams.getUsername();
            if ((tokenUser != null) && (!securitymgr.getSuperUserName().equalsIgnoreCase(tokenUser)) && (!configStore.getSiteKey().equalsIgnoreCase(tokenUser))) {
              throw new AdminException(AgsadminLogCode.WEB_ADAPTOR_AUTH_ONLY);
            }
          }
        }
      }
    }
    return tokenParams.getUsername();
  }

  /**
   * Looks for the token as a query or form parameter, then among multipart fields. In portal token
   * mode the admin token manager is tried first and the portal second, each failure logged at
   * debug level; other modes use only the admin token manager. The same web adaptor-only rule as
   * for cookies then applies.
   */
  private String getUsernameFromTokenParam(HttpServletRequest request, SiteSecurityManager securitymgr)
    throws Exception
  {
    String token = RequestUtil.getParameterIgnoreCase(
      strings[38], request);

    if ((token == null) && (isMultipart())) {
      for (FileItem fileItem : this.multipartContent) {
        if (fileItem.getFieldName().equalsIgnoreCase(strings[38])) {
          token = fileItem.getString();
          break;
        }
        if (ResponseFormat.controlFlag != 0) {
          break;
        }
      }
    }
    if (token != null) {
      TokenParams tokenParams = null;

      if (securitymgr.getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
        try {
          tokenParams = validateToken(token, null, SiteManager.getInstance().getAdminTokenManager(), request);
        }
        catch (Exception e)
        {
          LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).debug(strings[48] + strings[46] + request.getHeader(strings[6]) + e.getLocalizedMessage());
          try
          {
            tokenParams = validateToken(token, null, ArcGISPortal.getArcGISPortal(securitymgr.getSecurityConfig()), request);
          }
          catch (Exception e2)
          {
            LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).debug(strings[47] + strings[46] + request.getHeader(strings[6]));

            throw e2;
          }
        }
      }
      else {
        tokenParams = validateToken(token, null, SiteManager.getInstance().getAdminTokenManager(), request);
      }

      ConfigStore configStore = securitymgr.getConfigStore();
      SecurityConfig securityConfig = securitymgr.getSecurityConfig();
      if (securityConfig.getAuthMode() == AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION) {
        if (!securityConfig.isAllowDirectAccess())
        {
          if (!isWebAdaptorRequest()) {
            String tokenUser = tokenParams.getUsername();
            if ((tokenUser != null) && (!securitymgr.getSuperUserName().equalsIgnoreCase(tokenUser)) && (!configStore.getSiteKey().equalsIgnoreCase(tokenUser))) {
              throw new AdminException(AgsadminLogCode.WEB_ADAPTOR_AUTH_ONLY);
            }
          }
        }
      }
      // Recording the token in the operation context makes it available to later steps of this
      // request.
      AdminOperationContextManager.getContext().setRequestProperty(strings[38], token);

      this.tokenAuthenticated = true;

      return tokenParams.getUsername();
    }

    return null;
  }

  /**
   * Returns empty credentials unless the authentication tier is the web adaptor and a mode is set.
   * The user comes from a parameter or, failing that, a header; a header value is only accepted
   * when the web adaptor ID header names a configured adaptor. Either value is then decrypted with
   * the web adaptor shared key.
   */
  public LoginCredentials checkWebAdapterAuth(HttpServletRequest request, SiteSecurityManager securitymgr)
    throws Exception
  {
    LoginCredentials credentials = new LoginCredentials(this);

    SecurityConfig securityConfig = securitymgr.getSecurityConfig();
    if (securityConfig == null) {
      // A missing security configuration returns null rather than empty credentials.
      return null;
    }
    if ( (securityConfig.getAuthMode() == null) || (securityConfig.getAuthTier() != AuthenticationTier.WEB_ADAPTOR) )
    {
      return credentials;
    }
    credentials.username = RequestUtil.getParameterIgnoreCase(SecurityHeaders.LOGGED_IN_USER, request);
    if (credentials.username == null) {
      credentials.username = RequestUtil.getHeaderIgnoreCase(strings[45], request);
      if (credentials.username == null) {
        return credentials;
      }

      String webAdaptorIDHeader = RequestUtil.getHeaderIgnoreCase(strings[26], request);

      boolean configuredWebAdaptorID = false;

      WebAdaptor[] configuredWebAdaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();

      for (WebAdaptor webadaptorObj : configuredWebAdaptors) {
        if (webadaptorObj.getId().equalsIgnoreCase(webAdaptorIDHeader)) {
          configuredWebAdaptorID = true;
          break;
        }
        if (ResponseFormat.controlFlag != 0) {
          break;
        }
      }

      if (!configuredWebAdaptorID) {
        credentials.username = null;
        return credentials;
      }
    }

    String sharedKey = securitymgr.getConfigStore().getWebAdaptorConfig().getSharedKey();

    AESCryptographer cryptographer = new AESCryptographer(sharedKey);

    credentials.username = cryptographer.decrypt(credentials.username);

    this.unencryptedUser = false;
    // Split with a limit of 2, so the first part is the user name and the rest stays whole as the
    // role list.
    String[] vals = credentials.username.split("", 2);
    credentials.username = vals[0];
    // With the built-in role store, roles sent by the web adaptor are ignored and the privilege is
    // computed from the user name.
    if (securitymgr.getSecurityConfig().getRoleStoreConfig().getType() == IdentityStoreType.BUILTIN) {
      return credentials;
    }

    if ((vals.length >= 2) && (vals[1] != null))
      credentials.roles = vals[1].split("");
    return credentials;
  }

  /**
   * Decrypts a parameter with the web adaptor shared key and accepts it only when the decrypted
   * text ends with this request's relative path, which ties each value to one path. On success the
   * shared key itself becomes the logged-in user name.
   */
  private String getUsernameFromSharedKey(HttpServletRequest request, SiteSecurityManager securitymgr)
    throws Exception
  {
    String encryptedToken = null;
    String decryptedToken = null;
    String sharedKey = null;
    SecurityConfig securityConfig = securitymgr.getSecurityConfig();
    if (securityConfig == null) {
      return null;
    }
    encryptedToken = RequestUtil.getParameterIgnoreCase(
      strings[39], request);
    if (encryptedToken == null) {
      return null;
    }
    sharedKey = securitymgr.getConfigStore().getWebAdaptorConfig()
      .getSharedKey();

    AESCryptographer cryptographer = new AESCryptographer(sharedKey);
    decryptedToken = cryptographer.decrypt(encryptedToken);

    if (decryptedToken.endsWith(getRelativeRequestPath())) {
      this.tokenAuthenticated = true;
      return sharedKey;
    }

    return null;
  }

  /**
   * Finds the constant separator, then the first slash at least two characters after it, and
   * returns the text after that slash up to the next slash or the end. Returns null when either
   * the separator or that slash is missing.
   */
  private static String getFirstPathSegment(String path) {
    int separatorIndex = path.indexOf(strings[7]);
    if (separatorIndex == -1) return null;
    int secondSlashIndex = path.indexOf('/', separatorIndex + 2);
    if (secondSlashIndex == -1) return null;
    secondSlashIndex++;
    int firstSlashIndex = path.indexOf('/', secondSlashIndex);
    if (firstSlashIndex == -1) firstSlashIndex = path.length();
    return path.substring(secondSlashIndex, firstSlashIndex);
  }

  /**
   * The first header, when present, is used as the base URL. Otherwise a second header is accepted
   * when it starts with one of two prefixes and is cut before the context segment; next a host
   * header rewrites the host and port of the request URL; last, the request URL prefix plus a
   * trimmed context path is used. Protocol and port headers are then applied, and a trailing part
   * after the last slash is removed.
   */
  private String buildBaseUrl(HttpServletRequest request) {
    String headerVal = null;

    headerVal = RequestUtil.getHeaderIgnoreCase(strings[31], request);
    if (headerVal == null) {
      resolveBase: {
        headerVal = RequestUtil.getHeaderIgnoreCase(strings[30], request);
        if ((headerVal != null) && ((headerVal.toLowerCase().startsWith(strings[33])) || (headerVal.toLowerCase().startsWith(strings[37])))) {
          int secondSlashIndex = headerVal.indexOf('/', headerVal.indexOf(strings[7]) + 2);
          int locAdminStr = headerVal.toLowerCase().indexOf(contextSegment, secondSlashIndex + 1);
          // The URL is cut only when the context segment is found after the host part; otherwise
          // it is kept whole.
          if (locAdminStr > 0) {
            headerVal = headerVal.substring(0, locAdminStr);
          }
          if (ResponseFormat.controlFlag == 0) {
            // Leaving the labeled block skips the remaining fallbacks once a base URL has been
            // found.
            break resolveBase;
          }
        }
        String baseURL = RequestUtil.getHeaderIgnoreCase(strings[24], request);
        if ((baseURL != null) && (baseURL.length() > 0)) {
          String originatingHost = request.getServerName();

          headerVal = request.getRequestURL().toString().replaceFirst(strings[32] + originatingHost + strings[29] + originatingHost + "" + request.getServerPort() + strings[27], strings[35] + baseURL + "");

          int secondSlashIndex = headerVal.indexOf('/', headerVal.indexOf(strings[7]) + 2);
          int locAdminStr = headerVal.toLowerCase().indexOf(contextSegment, secondSlashIndex + 1);
          if (locAdminStr > 0) {
            headerVal = headerVal.substring(0, locAdminStr);
          }
          if (ResponseFormat.controlFlag == 0) {
            break resolveBase;
          }
        }
        String contextPath = request.getContextPath().toLowerCase()
          .replace(strings[36], "");
        String urlPrefix = request.getRequestURL().toString()
          .split(request.getContextPath())[0];
        headerVal = urlPrefix + contextPath;
      }
    }
    String protocolHeader = RequestUtil.getHeaderIgnoreCase(strings[28], request);

    if ((protocolHeader != null) && (
      (!headerVal.toLowerCase().startsWith(protocolHeader.toLowerCase())))) {
      int colonIdx = headerVal.indexOf(':');
      if (colonIdx != -1) {
        headerVal = protocolHeader + headerVal.substring(colonIdx);
      }

    }

    String portHeader = RequestUtil.getHeaderIgnoreCase(strings[34], request);

    if (portHeader != null)
    {
      String mainUrlPart = null;

      int separatorIndex = headerVal.indexOf(strings[7]);

      mainUrlPart = headerVal.substring(separatorIndex + 2, headerVal.indexOf("", separatorIndex + 2));

      int colonIndex = mainUrlPart.indexOf(':');

      String newUrl = null;

      // An existing port after a colon is replaced by the header port; a host without a colon gets
      // the header port appended.
      if (colonIndex > -1)
      {
        newUrl = 
          mainUrlPart.substring(0, colonIndex) + 
          "" + 
          portHeader;
      } else {
        newUrl = 
          mainUrlPart + 
          "" + 
          portHeader;
      }

      // String.replace substitutes every occurrence of the host part in the URL, not only the
      // first.
      headerVal = headerVal.replace(mainUrlPart, newUrl);
    }

    if (headerVal.endsWith("")) {
      headerVal = headerVal.substring(0, headerVal.lastIndexOf('/'));
    }
    return headerVal;
  }

  /**
   * Returns the referer text between the computed slash position and the next delimiter, used only
   * to compare with the context segment; when no delimiter follows, the end index is length minus
   * 1, leaving out the last character.
   */
  private String extractPathSegment(String referer) {
    int slashIndex = referer.indexOf("", referer.indexOf("", referer.indexOf(strings[7]) + 2) + 1);

    int charIndex = referer.indexOf("", slashIndex + 1);
    if (charIndex == -1) {
      charIndex = referer.length() - 1;
    }

    return referer.substring(slashIndex + 1, charIndex);
  }

  static {
    // The static block runs before any instance exists, so every use of strings and contextSegment
    // sees decoded values; securityEnabled starts true here until configureSecurity replaces it.
    contextSegment = decode("");
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[50];
    for (int index = 0; index < decoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    strings = decoded;
    securityEnabled = true;
  }

  // Reverses the XOR encoding of the string constants with a five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    do {
      int key;
      switch (index % 5) {
      case 0:
        key = 15;
        break;
      case 1:
        key = 91;
        break;
      case 2:
        key = 89;
        break;
      case 3:
        key = 11;
        break;
      default:
        key = 80;
        break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    } while (index < chars.length);
    // Interning returns the pooled instance, so equal constants share one String object.
    return new String(chars).intern();
  }
}
