package com.esri.arcgis.discovery.admin.rest.util;

import com.esri.arcgis.discovery.GISServiceExtensionTypes;
import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.kml.KmlContent;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.PermissionRule;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.search.DataSources;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryCleanupMode;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.HTMLInputFilter;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.util.Validator;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * A set of smaller helper functionalities corresponding to the various service catalog operations
 */
public class AdminMacros {

	public static final String STATUS          = "";
	public static final String ERROR           = "";
	public static final String WARNING         = "";
	public static final String SUCCESS         = "";
	public static final String ALERT           = "";
	public static final String MESSAGES        = "";
	public static final String DETAIL          = "";
	public static final String CODE            = "";
	
	/** Encoded string table, decoded when the class is loaded. */
	private static final String[] STRINGS = new String[117];
	
	static {
		for (int index = 0; index < STRINGS.length; index++) {
			STRINGS[index] = decode("");
		}
	}
	
	/**
	 * Decodes an entry of the string table by XOR-ing each character with a rotating key.
	 * @param encoded The encoded string
	 * @return The decoded, interned string
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 65;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 56;
					break;
				case 3:
					key = 108;
					break;
				default:
					key = 90;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Ensures that map and image services served by Pro only have supported extensions enabled.
	 * @param service The map service or image
	 * @throws AdminException If an error occurrs
	 */
	public static void assertEnabledExtensionsOnProServices(Service service) throws AdminException {
		int breakFlag = RequestUtil.loopBreakFlag;
		if(service.getProvider() == null || !service.getProvider().equalsIgnoreCase(STRINGS[58]) ){
			return;
		}
		Set<String> imgSvcExt = new HashSet<String>();
		imgSvcExt.add( StringUtil.normalize(GISServiceExtensionTypes.WMSServer.toString(), StringUtil.NormalizationType.LOWER));
		imgSvcExt.add( StringUtil.normalize(GISServiceExtensionTypes.WCSServer.toString(), StringUtil.NormalizationType.LOWER));
		
		Set<String> mapSvcExt = new HashSet<String>();
		mapSvcExt.add( StringUtil.normalize(GISServiceExtensionTypes.WMSServer.toString(), StringUtil.NormalizationType.LOWER));
		mapSvcExt.add( StringUtil.normalize(GISServiceExtensionTypes.FeatureServer.toString(), StringUtil.NormalizationType.LOWER));
		
		AdminException ae = new AdminException(AgsadminLogCode.UNSUPPORTED_EXTENSIONS);
		ae.setHttpErrorCode(HttpServletResponse.SC_BAD_REQUEST);
		@SuppressWarnings("unchecked")
		Map<String, Extension> extMap = service.getAllExtensions();
		for(String extName: extMap.keySet()){
			Extension ext = extMap.get(extName);
			if ( ext.isEnabled() || breakFlag != 0) {
				if ( service.getType().equalsIgnoreCase(GISServiceTypes.MapServer.toString()) ) {
					if(!mapSvcExt.contains(extName)){
						throw ae;
					}
				} else if ( service.getType().equalsIgnoreCase(GISServiceTypes.ImageServer.toString()) ) {
					if(!imgSvcExt.contains(extName)){
						throw ae;
					}
				}
			}
			if(breakFlag != 0) {
				break;
			}
		}
	}
	
	/**
	 * Ensure the user has the sufficient privileges to under take any GP service operation
	 * @param service The GP service
	 * @param userPrivilege The user Privileges
	 * @param systemManager The SystemManager
	 * @throws AdminException If an error occurrs
	 */
	public static void assertGPPublishingAllowedToPublishers(Service service, Privilege userPrivilege, SystemManager systemManager) throws AdminException{

		boolean bFound = false;
		SystemProperties sysProp = systemManager.getProperties();
		if (sysProp != null)
			bFound = sysProp.optBoolean(STRINGS[35], false);
		if (userPrivilege == Privilege.PUBLISH && service.getType().equalsIgnoreCase(STRINGS[36]) && bFound == false) {
			AdminException ae  = new AdminException(AgsadminLogCode.GP_PUBLISHING_RESTRICTED_TO_ADMINS) ;
			ae.setHttpErrorCode(HttpServletResponse.SC_FORBIDDEN);
			throw ae;
		}

	}

	/**
	 * Ensure the user has the sufficient privileges to under take any SOE service operation
	 * @param userPrivilege The user Privileges
	 * @param systemManager The SystemManager
	 * @throws AdminException If an error occurrs
	 */
	public static void assertSOEPublishingAllowedToPublishers(Privilege userPrivilege, SystemManager systemManager) throws AdminException{
		boolean bFound = false;
		SystemProperties sysProp = systemManager.getProperties();
		if (sysProp != null)
			bFound = sysProp.optBoolean(STRINGS[35], false);

		if (userPrivilege == Privilege.PUBLISH && bFound == false) {
			AdminException ae  = new AdminException(AgsadminLogCode.SOE_PUBLISHING_RESTRICTED_TO_ADMINS) ;
			ae.setHttpErrorCode(HttpServletResponse.SC_FORBIDDEN);
			throw ae;
		}
	}
	
	/**
	 * Removes the admin token cookie from the client.
	 * @param httpRequest HTTP request
	 * @param httpResponse HTTP response
	 */
	public static void resetAdminTokenCookie(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		int breakFlag = RequestUtil.loopBreakFlag;
		Cookie cookies[] = httpRequest.getCookies();
		if(cookies != null){
			for( Cookie cookie : cookies ) {
				if(cookie.getName().equalsIgnoreCase(STRINGS[64])) {
					cookie.setMaxAge(0);
					httpResponse.addCookie(cookie);
					break;
				}
				if(breakFlag != 0) {
					break;
				}
			}
		}
	}


	/**
	 * Returns a JSONObject with an error status and a set of error messages.
	 * @param messages Error messages
	 * @return A JSONObject with an error status and a set of error messages
	 */
	public static JSONObject createJSONErrorObject(String[] messages) {
		int breakFlag = RequestUtil.loopBreakFlag;
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("", "");
		JSONArray jsonArray = new JSONArray();
		if(messages != null){
			for(String msg : messages){
				jsonArray.put(msg);
				if(breakFlag != 0) {
					break;
				}
			}
		}
		jsonObj.put("", jsonArray);
		return jsonObj;
	}

	/**
	 * Returns a JSONObject with an error status, a set of error messages and a detailed error message.
	 * @param msg Error message
	 * @param jsonDetail Details of the error
	 * @return A JSONObject with an error status, a set of error messages and a detailed error message
	 */
	public static JSONObject createJSONErrorObject(String msg, JSONObject jsonDetail) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("", "");
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(msg);
		jsonObj.put("", jsonArray);
		jsonObj.put("", jsonDetail);
		return jsonObj;
	}
	
	/**
	 * Returns a JSONObject with a warning status, a set of warning messages and a detailed warning message.
	 * @param msg Warning message
	 * @param jsonDetail Details of the warning
	 * @return A JSONObject with a warning status, a set of warning messages and a detailed warning message
	 */
	public static JSONObject createJSONWarningObject(String msg, JSONObject jsonDetail) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("", "");
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(msg);
		jsonObj.put("", jsonArray);
		jsonObj.put("", jsonDetail);
		return jsonObj;
	}
	
	
	/**
	 * Checks the HTTP method for the request and redirects to the appropriate mechanism of response.
	 * @param httpRequest HTTP request
	 * @param httpResponse HTTP response
	 * @param context Servlet context
	 * @param path Dispatcher for which the request handling must be delegated to
	 * @param defaultsMap Default values, if any, which must be populated with the request object.
	 * @return True if the request is posted
	 * @throws Exception If an error occurrs
	 */
	public static boolean postOnlyOperation(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
			               ServletContext context, String path, Map<String,JSONObject> defaultsMap) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		if( adminRequest.getResponseFormat() != ResponseFormat.HTML ) {
			if(httpRequest.getMethod().equalsIgnoreCase(STRINGS[98])) {
				return true;
			}
			JSONObject jsonObj = createJSONErrorObject( new String[] { STRINGS[99] });
			if( defaultsMap != null ) {
				jsonObj = new JSONObject();
				Set<String> keys = defaultsMap.keySet();
				Iterator<String> keyItr = keys.iterator();
				while( keyItr.hasNext()) {
					String key = keyItr.next();
					Object obj = defaultsMap.get(key);
					jsonObj.put(key, obj);
					if(breakFlag != 0) {
						break;
					}
				}
			}
			httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,jsonObj);
			return false;
		} else {
			if(httpRequest.getMethod().equalsIgnoreCase(STRINGS[98])) {
				return true;
			}
			context.getRequestDispatcher(path).forward(httpRequest,httpResponse);
			return false;
		}
	}
	
	/**
	 * Checks the HTTP method for the request and redirects to the appropriate mechanism of response.
	 * @param httpRequest HTTP request
	 * @param httpResponse HTTP response
	 * @param context Servlet context
	 * @param path Dispatcher for which the request handling must be delegated to
	 * @param defaultsMap Default values, if any, which must be populated with the request object.
	 * @return True if the request is posted
	 * @throws Exception If an error occurrs
	 */
	public static boolean postOnlyOperationEx(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
			               ServletContext context, String path, Map<String,String> defaultsMap) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		if( adminRequest.getResponseFormat() != ResponseFormat.HTML ) {
			if(httpRequest.getMethod().equalsIgnoreCase(STRINGS[98])) {
				return true;
			}
			JSONObject jsonObj = createJSONErrorObject( new String[] { STRINGS[99] });
			if( defaultsMap != null ) {
				jsonObj = new JSONObject();
				Set<String> keys = defaultsMap.keySet();
				Iterator<String> keyItr = keys.iterator();
				while( keyItr.hasNext()) {
					String key = keyItr.next();
					String value = defaultsMap.get(key);
					jsonObj.put(key, value);
					if(breakFlag != 0) {
						break;
					}
				}
			}
			httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,jsonObj);
			return false;
		} else {
			if(httpRequest.getMethod().equalsIgnoreCase(STRINGS[98])) {
				return true;
			}
			context.getRequestDispatcher(path).forward(httpRequest,httpResponse);
			return false;
		}
	}
	
	/**
	 * Builds a Web Adaptor object from the request.
	 * Extracts from httpRequest the id, machine name, URL, ports, description and admin flag.
	 * @param httpRequest HTTP request object
	 * @return Web adaptor object extracted from the request 
	 * @throws Exception If an error occurrs
	 */
	public static WebAdaptor buildWebAdaptorFromRequest(HttpServletRequest httpRequest) throws Exception {
		
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		//check for json string.
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[113], httpRequest); 
		if( jsonStr != null ) { 
			try {
				return WebAdaptor.fromJSONString(jsonStr);
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		
		String id = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[114], httpRequest);
		String machineName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[45], httpRequest);
		String url = RequestUtil.getParameterIgnoreCase(STRINGS[112], httpRequest);
		
		if( url == null ) {
			url = "";
		}
		
		WebAdaptor webAdaptor = new WebAdaptor(id, machineName,url);
		
		//get is adminEnabled
		String isAdminEnabled = RequestUtil.getParameterIgnoreCase(STRINGS[109], httpRequest); 
		if( isAdminEnabled == null || 
			  ( !isAdminEnabled.equals(STRINGS[15]) && !isAdminEnabled.equals(STRINGS[14]) && !isAdminEnabled.equalsIgnoreCase(STRINGS[13]))) {
			webAdaptor.setAdminEnabled(false);
		}
		else {
			webAdaptor.setAdminEnabled(true);
			if (RequestUtil.loopBreakFlag != 0) webAdaptor.setAdminEnabled(false);
		}
		
		String description = RequestUtil.getParameterIgnoreCase(STRINGS[11], httpRequest);
		if( description == null || description.length() == 0 )  {
			description = "";
		}
		webAdaptor.setDescription(description);
		
		Integer httpPort = RequestUtil.getIntegerParameterIgnoreCase(STRINGS[110], httpRequest);
		if( httpPort != null ) {
			webAdaptor.setHttpPort(httpPort.intValue());
		}
		
		Integer httpsPort = RequestUtil.getIntegerParameterIgnoreCase(STRINGS[111], httpRequest);
		if( httpsPort != null ) {
			webAdaptor.setHttpsPort(httpsPort.intValue());
		}
		return webAdaptor;
	}
	
	/**
	 * Extracts from httpRequest a value for the jsonStr attribute.
	 * Build a WebAdaptorConfig object from the value.
	 * @param httpRequest HTTP request object
	 * @return WebAdaptorConfig object if the jsonStr attribute value is specified in httpRequest.
	 * @throws Exception If an error occurrs
	 */
	public static WebAdaptorConfig buildWebAdaptorConfigFromRequest(HttpServletRequest httpRequest) throws Exception {
		
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		//check for json string.
		String jsonStr = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[66], httpRequest);
		if( jsonStr != null ) { 
			try {
				return WebAdaptorConfig.fromJSONString(jsonStr);
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Searches the request for modulus and exponent values for an RSACrypto object.
	 * Build a RSACrypto object from the values.
	 * @param httpRequest HTTP request object
	 * @return RSACrypto object if the modulus and exponent attributes are specified in httpRequest.
	 * @throws Exception If an error occurrs
	 */
	public static RSACrypto buildRSACryptoFromRequest(HttpServletRequest httpRequest) throws Exception {
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[25], httpRequest); 
		if( jsonStr != null ) { 
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				String modulus = jsonObj.getString(STRINGS[24]);
				String exponent = jsonObj.getString(STRINGS[26]);
				RSACrypto rsaCrypto = new RSACrypto(modulus,exponent);
				return rsaCrypto;
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
			}
		}
		
		String modulus = RequestUtil.getParameterIgnoreCase(STRINGS[24], httpRequest);
		String exponent = RequestUtil.getParameterIgnoreCase(STRINGS[26], httpRequest);
		
		if( modulus == null || modulus.length() == 0 || exponent == null || exponent.length() == 0) {
			return null;
		}

		RSACrypto rsaCrypto = new RSACrypto(modulus,exponent);
		return rsaCrypto;
	}
	
	/**
	 * Searches the request for username and password values for a user object.
	 * Build a User object from the values.
	 * @param httpRequest HTTP request object
	 * @param requirePassword Specifies whether the password attribute is required.
	 * @return User object if the username and password attributes are correctly specified in httpRequest.
	 * @throws Exception If an error occurrs
	 */
	public static User buildUserFromRequest(HttpServletRequest httpRequest, boolean requirePassword) throws Exception {
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[17], httpRequest); 
		if( jsonStr != null ) { 
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				String userName = jsonObj.optString(STRINGS[19]);
				validateForExtendedInvalidCharacterSet(userName);
				
				return User.fromJSONString(jsonStr, true);
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		
		//check username
		String userName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[19], httpRequest, false);
		if( userName != null ) {
			validateForExtendedInvalidCharacterSet(userName);
		}
	 	
	 	//check password
	 	String passwd = null;
	 	if( requirePassword ) {
	 		passwd = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[21], httpRequest);
	 		if( passwd == null ) {
	 			return null;
	 		}
	 		
	 	}
	 	else {
	 		passwd = RequestUtil.getParameterIgnoreCase(STRINGS[21], httpRequest);
	 	}
		
		//userName should not be null
		if( userName == null || userName.length() == 0) {
			return null;
		}

		//populate optional params
		String fullName = RequestUtil.getParameterIgnoreCaseAllowEmptyString(STRINGS[23], httpRequest);
		String email = RequestUtil.getParameterIgnoreCaseAllowEmptyString(STRINGS[20], httpRequest);
		String description = RequestUtil.getParameterIgnoreCaseAllowEmptyString(STRINGS[11], httpRequest);
		String secretQuestion = RequestUtil.getParameterIgnoreCase(STRINGS[22], httpRequest);
		String secretAnswer = RequestUtil.getParameterIgnoreCase(STRINGS[18], httpRequest);
		User user = null;
		
		if( passwd != null && !passwd.equals("") ) {
			user = new User(userName, passwd);
		}
		else {
			user = new User(userName);
		}
		
		user.setEmail(email);
		user.setFullname(fullName);
		user.setDescription(description);
		user.setSecretQuestion(secretQuestion);
		user.setSecretAnswer(secretAnswer);
		return user;
	}
	
	/**
	 * Searches the request for a roleName value for a role object.
	 * Build a Role object from the value.
	 * @param httpRequest HTTP request object
	 * @return Role object if the roleName attribute is correctly specified in httpRequest.
	 * @throws Exception If an error occurrs
	 */
	public static Role buildRoleFromRequest(HttpServletRequest httpRequest) throws Exception {
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[74], httpRequest); 
		if( jsonStr != null ) { 
			try {
				return Role.fromJSONString(jsonStr);
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		
		String roleName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[75], httpRequest);
		if( roleName == null ) {
			return null;
		}

		//populate optional params
		String description = RequestUtil.getParameterIgnoreCaseAllowEmptyString(STRINGS[11], httpRequest);
		Role role = new Role(roleName);
		role.setDescription(description);
		return role;
	}
	
	/**
	 * Searches the request for strings which define a ConfigStoreConnection object.
	 * Build a ConfigStoreConnection object from the value.
	 * @param httpRequest HTTP request object
	 * @return ConfigStoreConnection object if all the required attributes are correctly specified in httpRequest.
	 * @throws Exception If an error occurrs
	 */
	public static ConfigStoreConnection buildConfigStoreConnFromRequest(HttpServletRequest httpRequest) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[90], httpRequest); 
		if( jsonStr != null ) { 
			try {
				ConfigStoreConnection conn = ConfigStoreConnection.fromJSONString(jsonStr);
				return conn;
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		
		String type = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[72], httpRequest);
		String connStr = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[88], httpRequest);
		
		if( type == null || connStr == null ) {
			return null;
		}

		ConfigStoreType storeType = null;
		try {
			storeType = ConfigStoreType.valueOf(type);
		}
		catch(Exception e) {
			String errMsg = "";
			for(ConfigStoreType storeTypes : ConfigStoreType.values()){
				errMsg += storeTypes + STRINGS[91];
				if(breakFlag != 0) {
					break;
				}
			}
			throw new Exception(STRINGS[89] + errMsg);
		}

		ConfigStoreConnection conn = new ConfigStoreConnection(storeType);
		conn.setConnectionString(connStr);
		return conn;
	}
	
	/**
	 * Extracts from httpRequest a value for the jsonStr attribute.
	 * Build a TokenManagerConfig object from the value.
	 * @param httpRequest HTTP request object
	 * @return TokenManagerConfig object if the jsonStr attribute is specified in httpRequest.
	 * @throws Exception If an error occurrs
	 */
	public static TokenManagerConfig buildTokenManagerConfigFromRequest(HttpServletRequest httpRequest) throws Exception {
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		//check for json string.
		String jsonStr = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[67], httpRequest);
		if( jsonStr != null ) { 
			try {
				TokenManagerConfig tmConfig = TokenManagerConfig.fromJSONString(jsonStr);
				
				//check if the provided properties are valid
				String shortLived = tmConfig.getProperty(STRINGS[69]);
				String longLived = tmConfig.getProperty(STRINGS[68]);
				if(shortLived != null && !shortLived.equals("") && longLived != null && !longLived.equals("") 
						&& Long.parseLong(shortLived) > Long.parseLong(longLived)) {
					throw new Exception(AdminRestLogCode.SHORT_LONG_TIMEOUT_INVALID.message()); 
				}
				return tmConfig;
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Searches httpRequest for attributes which represent a SecurityConfig object.
	 * Build a SecurityConfig object from the value.
	 * @param httpRequest HTTP request object
	 * @param currConfig The currently set SecurityConfig object against which the query in the httpRequest must be compared against.
	 * @return SecurityConfig object if all the required attributes names are correctly specified in httpRequest.
	 * @throws Exception If an error occurrs
	 */
	public static SecurityConfig buildSecurityConfigFromRequest(HttpServletRequest httpRequest, SecurityConfig currConfig) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		//
		//check for json string.
		//
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[56], httpRequest); 
		if( jsonStr != null ) { 
			try {
				SecurityConfig sConfig = SecurityConfig.fromJSONString(jsonStr, currConfig);
				return sConfig;
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
	
		//
		//first check if security needs to be enabled/disabled
		//
		String secureEnabledStr = RequestUtil.getParameterIgnoreCase(STRINGS[50], httpRequest);
		if( secureEnabledStr == null ) {
			secureEnabledStr = String.valueOf(currConfig.isSecurityEnabled());
		}
		else if( secureEnabledStr.equalsIgnoreCase(STRINGS[14]) || secureEnabledStr.equalsIgnoreCase(STRINGS[13]) || secureEnabledStr.equalsIgnoreCase(STRINGS[15])) {
			secureEnabledStr = STRINGS[13];
			if( breakFlag != 0 ) secureEnabledStr = STRINGS[10];
		}
		else {
			secureEnabledStr = STRINGS[10];
		}
		
		boolean isSSLEnabled = currConfig.isSslEnabled();
		boolean isHTTPEnabled = currConfig.isHttpEnabled();
		
		//
		//check the auth mode
		//
		String authMode = RequestUtil.getParameterIgnoreCase(STRINGS[53], httpRequest);
		if( authMode == null || authMode.length() == 0) {
			isSSLEnabled = currConfig.isSslEnabled();
			isHTTPEnabled = currConfig.isHttpEnabled();
		}
		else if( authMode.equalsIgnoreCase(STRINGS[52]) ) {
			isSSLEnabled = false;
			isHTTPEnabled = true;
		}
		else if( authMode.equalsIgnoreCase(STRINGS[57])) {
			isSSLEnabled = true;
			isHTTPEnabled = true;
		}
		else if( authMode.equalsIgnoreCase(STRINGS[51])) {
			isSSLEnabled = true;
			isHTTPEnabled = false;
			if( breakFlag != 0 ) {
				isSSLEnabled = currConfig.isSslEnabled();
				isHTTPEnabled = currConfig.isHttpEnabled();
			}
		}
		else {
			isSSLEnabled = currConfig.isSslEnabled();
			isHTTPEnabled = currConfig.isHttpEnabled();
		}
			
		//
		//populate the virtual directories security flag
		//
		String virtDirsSecEnabled = RequestUtil.getParameterIgnoreCase(STRINGS[49], httpRequest);
		if( virtDirsSecEnabled == null ) {
			virtDirsSecEnabled = String.valueOf(currConfig.isVirtualDirsSecurityEnabled());
		}
		else if( virtDirsSecEnabled.equalsIgnoreCase(STRINGS[14]) || virtDirsSecEnabled.equalsIgnoreCase(STRINGS[13]) || virtDirsSecEnabled.equalsIgnoreCase(STRINGS[15])) {
			virtDirsSecEnabled = STRINGS[13];
			if( breakFlag != 0 ) virtDirsSecEnabled = STRINGS[10];
		}
		else {
			virtDirsSecEnabled = STRINGS[10];
		}
		
		//
		//check the auth tier
		//
		String authTier = RequestUtil.getParameterIgnoreCase(STRINGS[54], httpRequest);
		
		String allowedIPAddress = RequestUtil.getParameterIgnoreCase(STRINGS[55], httpRequest);
		String[] allowedIPs = null;
		if( allowedIPAddress != null ) {
			allowedIPs = allowedIPAddress.split("");
		}
		
		String allowDirectAccess = RequestUtil.getParameterIgnoreCase(STRINGS[48], httpRequest);
		if( allowDirectAccess == null || allowDirectAccess.equals("")) {
			allowDirectAccess = STRINGS[10];
		}
		else if( allowDirectAccess.equalsIgnoreCase(STRINGS[14]) || allowDirectAccess.equalsIgnoreCase(STRINGS[13]) || allowDirectAccess.equalsIgnoreCase(STRINGS[15])) {
			allowDirectAccess = STRINGS[13];
			if( breakFlag != 0 ) allowDirectAccess = STRINGS[10];
		}
		else {
			allowDirectAccess = STRINGS[10];
		}
		
		JSONObject portalPropJSON = null;
		if( authTier != null && authTier.equalsIgnoreCase(AuthenticationTier.ARCGIS_PORTAL.toString()) ) {
			String portalProperties = RequestUtil.getParameterIgnoreCase(STRINGS[47], httpRequest);
			if( portalProperties != null ) {
				portalPropJSON = new JSONObject( portalProperties );
			}
		}
		
		SecurityConfig sConfig = new SecurityConfig();
		sConfig.setIsSecurityEnabled(Boolean.valueOf(secureEnabledStr));
		sConfig.setSslEnabled(isSSLEnabled);
		sConfig.setHttpEnabled(isHTTPEnabled);
		sConfig.setVirtualDirsSecurityEnabled(Boolean.valueOf(virtDirsSecEnabled));
		sConfig.setPortalProperties(portalPropJSON);
		
		if( authTier != null ) {
			sConfig.setAuthTier(AuthenticationTier.valueOf(authTier));
		}
			
		sConfig.setAllowDirectAccess(Boolean.valueOf(allowDirectAccess));
		sConfig.setAllowedAdminAccessIPs(allowedIPs);
		return sConfig;
	}
	
	/**
	 * Searches httpRequest for the value of jsonStr attribute representing an IdentityStoreConfig.
	 * @param jsonStrAttr Name of the attribute which contains the JSON string.
	 * @param httpRequest HTTP request object
	 * @return IdentityStoreConfig object if the jsonStr attribute is correctly specified in httpRequest.
	 * @throws Exception If an error occurrs
	 */
	public static IdentityStoreConfig buildISConfigFromRequest(String jsonStrAttr, HttpServletRequest httpRequest) throws Exception {
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		String jsonStr = RequestUtil.getParameterIgnoreCase(jsonStrAttr, httpRequest);
		if( jsonStr != null ) { 
			try {
				return IdentityStoreConfig.fromJSONString(jsonStr);
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Searches httpRequest for attributes which resemble the string structure of a Permission object.
	 * @param folderName Name of the folder with which the request is associated with
	 * @param serviceName Name of the service with which the request is associated with
	 * @param serviceType Type of the service with which the request is associated with
	 * @param httpRequest HTTP request object
	 * @return Permission object if all the attributes are correctly specified in httpRequest.
	 * @throws Exception If an error occurrs
	 */
	public static Permission buildPermissionFromRequest(String folderName, String serviceName, String serviceType, HttpServletRequest httpRequest) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		//check for json string.
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[59], httpRequest); 
		if( jsonStr != null ) { 
			try {
				return Permission.fromJSONString(jsonStr);
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		
		//check principal
		String principal = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[63], httpRequest);
		if(principal == null) {
			return null;
		}
		
		//get is isAllowed
		String isAllowed = RequestUtil.getParameterIgnoreCase(STRINGS[62], httpRequest); 
		if( isAllowed == null ) {
			isAllowed = STRINGS[10];
		}
		else if( isAllowed.equalsIgnoreCase(STRINGS[14]) || isAllowed.equalsIgnoreCase(STRINGS[13]) || isAllowed.equalsIgnoreCase(STRINGS[15])) {
			isAllowed = STRINGS[13];
			if( breakFlag != 0 ) isAllowed = STRINGS[10];
		}
		else {
			isAllowed = STRINGS[10];
		}
		
		//get contraint
		String constraint = RequestUtil.getParameterIgnoreCase(STRINGS[60], httpRequest);
		String description = RequestUtil.getParameterIgnoreCase(STRINGS[61], httpRequest);
		Resource res = new Resource(folderName, serviceName, serviceType);
		PermissionRule rule = new PermissionRule(Boolean.parseBoolean(isAllowed));
		rule.setConstraint(constraint);
		
		Permission perm = new Permission(principal, rule, res, description);
		return perm;
	}
	
	/**
	 * Seacrhes httpRequest for attribute(s) which represent a set of ServerDirectory objects.
	 * Returns a set ServerDirectory objects from the request.
	 * @param httpRequest HTTP request object
	 * @return a set of Server Directory objects from the request.
	 * @throws Exception If an error occurrs
	 */
	public static ServerDirectory[] buildSrvDirArrayFromRequest(HttpServletRequest httpRequest) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		String json = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[65], httpRequest);
		if( json != null ) {
			try {
				JSONArray jsonArray = null;
				JSONObject jsonObj = new JSONObject(json);
				jsonArray = jsonObj.getJSONArray(STRINGS[65]);
				ServerDirectory[] dirs = new ServerDirectory[jsonArray.length()];
				for(int index = 0; index < jsonArray.length(); index++) {
					dirs[index] = ServerDirectory.fromJSONString( jsonArray.getString(index) );
					if(breakFlag != 0) {
						break;
					}
				}
				return dirs;
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Seacrhes httpRequest for attribute(s) which represent a ServerDirectory dir object.
	 * Returns the ServerDirectory from the request.
	 * @param httpRequest HTTP request object
	 * @return The ServerDirectory object of the request.
	 * @throws Exception If an error occurrs
	 */
	public static ServerDirectory buildSrvDirFromRequest(HttpServletRequest httpRequest) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		//check for json string.
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[106], httpRequest); 
		if( jsonStr != null ) { 
			try {
				return ServerDirectory.fromJSONString(jsonStr);
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		
		//required params
		String name = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[103], httpRequest);
		String path = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[102], httpRequest);
		String type = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[105], httpRequest);
		
		if( name == null ) {
			throw new Exception(AdminRestLogCode.CANNOT_BE_NULL.params(STRINGS[103]).message());
		}	
		if( path == null ) {
			throw new Exception(AdminRestLogCode.CANNOT_BE_NULL.params(STRINGS[102]).message());
		}	
		if( type == null ) {
			throw new Exception(AdminRestLogCode.CANNOT_BE_NULL.params(STRINGS[105]).message());
		}	
		
		
		//optional params
		String vPath = RequestUtil.getParameterIgnoreCase(STRINGS[108], httpRequest); 
		String cleanUpMode = RequestUtil.getParameterIgnoreCase(STRINGS[104], httpRequest);
		String maxFileAge = RequestUtil.getParameterIgnoreCase(STRINGS[107], httpRequest); 
		String description = RequestUtil.getParameterIgnoreCase(STRINGS[11], httpRequest); 
		
		//check if type requested is valid
		ServerDirectoryType dirType = null;
		try {
			dirType = ServerDirectoryType.valueOf(type);
		}
		catch(Exception e) {
			String errMsg = "";
			for(ServerDirectoryType dirTypes : ServerDirectoryType.values()){
				errMsg += dirTypes.name() + "";
				if(breakFlag != 0) {
					break;
				}
			}
			if(errMsg.length() > 0) {
				errMsg = errMsg.substring(0, errMsg.lastIndexOf(""));
			}
			throw new Exception(AdminRestLogCode.SHOULD_BE_ONE_OF.params(STRINGS[105], errMsg).message());
		}
	
		ServerDirectory srvDir = new ServerDirectory(name, path, dirType);
		srvDir.setDescription(description);
		
		//set cleanup mode
		if( cleanUpMode != null ) {
			try {
				srvDir.setCleanupMode(ServerDirectoryCleanupMode.valueOf(cleanUpMode));
			}
			catch(Exception e) {
				String errMsg = "";
				for(ServerDirectoryCleanupMode mode : ServerDirectoryCleanupMode.values()){
					errMsg += mode.name() + "";
					if(breakFlag != 0) {
						break;
					}
				}
				if(errMsg.length() > 0) {
					errMsg = errMsg.substring(0, errMsg.lastIndexOf(""));
				}
				throw new Exception(AdminRestLogCode.SHOULD_BE_ONE_OF.params(STRINGS[104], errMsg).message());
			}
		}
		
		//set maxFileAge
		if( maxFileAge != null ) {
			try {
				long fileAge = Long.parseLong(maxFileAge);
				if( !Validator.validatePositiveLong(fileAge) ) {
					throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(STRINGS[107],fileAge).message());
				}
				srvDir.setMaxFileAge(fileAge);
			}
			catch(Exception e) {
				throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(STRINGS[107],maxFileAge).message());
			}
		}
		
		if(vPath != null) {
			srvDir.setVirtualPath(vPath);
		}
		
		return srvDir;
	}
	
	/**
	 * Searches httpRequest for attribute(s) which represent a ServerMachine dir object.
	 * Returns the ServerMachine from the request.
	 * @param httpRequest HTTP request object
	 * @return The ServerMachine object of the request.
	 * @throws Exception If an error occurrs
	 */
	public static ServerMachine buildServerMachineFromRequest(HttpServletRequest httpRequest) throws Exception {
		
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		//check for json string.
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[94], httpRequest); 
		if( jsonStr != null ) { 
			try {
				return ServerMachine.fromJSONString(jsonStr);
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		
		String machineName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[45], httpRequest);
		
		if( machineName == null ) {
			return null;
		}
		
		//populate optional params
		String adminUrl = RequestUtil.getParameterIgnoreCase(STRINGS[93], httpRequest);
		
		ServerMachine machine = new ServerMachine( machineName );
		machine.setAdminURL( adminUrl );
		return machine;
	}
	
	/**
	 * Extracts from httpRequest a value for the jsonStr attribute.
	 * Build a ServerMachineConfig object from the value.
	 * @param httpRequest HTTP request object
	 * @return ServerMachineConfig object if the jsonStr attribute is specified in httpRequest.
	 * @throws Exception If an error occurrs
	 */
	public static ServerMachineConfig buildServerMachineConfigFromRequest(HttpServletRequest httpRequest) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		//check for json string.
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[41], httpRequest); 
		if( jsonStr != null ) { 
			try {
				return ServerMachineConfig.fromJSONString(jsonStr);
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		
		String machineName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[45], httpRequest);
		if( machineName == null ) {
			throw new Exception(AdminRestLogCode.MISSING_REQUIRED_PARAMETER.params(STRINGS[45]).message());
		}
		
		ServerMachineConfig machineCfg = new ServerMachineConfig( machineName );
		
		//populate optional params
		//get the various ports
		@SuppressWarnings("unchecked")
		Set<String> portTypes = ServerMachineConfig.getAllPortNames();
		for(String portType : portTypes) {
			String port = RequestUtil.getParameterIgnoreCase(portType, httpRequest);
			if( !Validator.validatePositiveInteger(port) ) {
				throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(portType,port).message());
			}
			
			if( port != null ) {
				machineCfg.setPort(portType, Integer.parseInt(port));
			}
			if(breakFlag != 0) {
				break;
			}
		}
		
		//config properties
		String maxHeapSize = RequestUtil.getParameterIgnoreCase(STRINGS[40], httpRequest);
		if( maxHeapSize  != null && Validator.validateInteger(maxHeapSize)) {
			machineCfg.setWebServerMaxHeapSize(Integer.parseInt(maxHeapSize));
		}
		
		String certAlias = RequestUtil.getParameterIgnoreCase(STRINGS[43], httpRequest);
		if( certAlias != null && !certAlias.equalsIgnoreCase("") ) {
			machineCfg.setWebServerCertificateAlias(certAlias);
		}
		
		String javaMaxHeapSize = RequestUtil.getParameterIgnoreCase(STRINGS[42], httpRequest);
		if( javaMaxHeapSize  != null && Validator.validateInteger(javaMaxHeapSize)) {
			machineCfg.setAppServerMaxHeapSize(Integer.parseInt(javaMaxHeapSize));
		}
		
		
		String objectMaxHeapSize = RequestUtil.getParameterIgnoreCase(STRINGS[44], httpRequest);
		if( objectMaxHeapSize  != null && Validator.validateInteger(objectMaxHeapSize)) {
			machineCfg.setSocMaxHeapSize(Integer.parseInt(objectMaxHeapSize));
		}
		
		return machineCfg;
	}
	
	/**
	 * Searches httpRequest for attribute(s) which represent a Cluster object.
	 * Returns the Cluster object of the request.
	 * @param httpRequest HTTP request object
	 * @return The Cluster object of the request.
	 * @throws Exception If an error occurrs
	 */
	public static Cluster buildClusterFromRequest(HttpServletRequest httpRequest) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		//check for json string.
		String jsonStr = RequestUtil.getParameterIgnoreCase(Cluster.CLUSTER, httpRequest); 
		if( jsonStr != null ) { 
			try {
				return Cluster.fromJSONString(jsonStr);
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		
		String clusterName = RequestUtil.getRequiredParameterIgnoreCase(Cluster.CLUSTER_NAME, httpRequest);
		if( clusterName == null ) {
			return null;
		}
		
		Cluster cluster = new Cluster(clusterName);
		
		//populate optional params
		String[] machineNames = RequestUtil.getParameterValuesIgnoreCase(Cluster.MACHINE_NAMES, httpRequest);
		if(machineNames != null) {
			for(String machineName : machineNames) {
				if(!machineName.equals("")) {
					cluster.addMachine(machineName);
				}
				if(breakFlag != 0) {
					break;
				}
			}
		}
		ClusterProtocol clusterProto = buildClusterProtocolFromRequest(httpRequest);
		if(clusterProto != null) {
			cluster.setProtocol(clusterProto);
		}
		return cluster;
	}
	
	/**
	 * Searches httpRequest for attribute(s) which represent a ClusterProtocol object.
	 * Returns the ClusterProtocol object of the request.
	 * @param httpRequest HTTP request object
	 * @return The ClusterProtocol object of the request.
	 * @throws Exception If an error occurrs
	 */
	public static ClusterProtocol buildClusterProtocolFromRequest(HttpServletRequest httpRequest) throws Exception {
		
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		//check for json string.
		String jsonStr = RequestUtil.getParameterIgnoreCase(Cluster.CLUSTER_PROTOCOL, httpRequest); 
		
		if( jsonStr != null ) { 
			try {
				return ClusterProtocol.fromJSONString(jsonStr);
			}
			catch(Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		
		//check the type
		String typeStr = RequestUtil.getParameterIgnoreCase(STRINGS[72], httpRequest);
		
		if(typeStr == null) {
			typeStr = ClusterProtocolType.TCP.toString();
		}
		
		typeStr = StringUtil.normalize(typeStr, StringUtil.UPPER);
		ClusterProtocolType type = ClusterProtocolType.valueOf(typeStr);
		
		// populate optional params
		ClusterProtocol clusterProto = null;
		switch ( type ) {
			case UDP_MULTICAST: {
				clusterProto = new ClusterProtocol(ClusterProtocolType.UDP_MULTICAST);
				String mcastIP = RequestUtil.getParameterIgnoreCase(STRINGS[71], httpRequest);
				if(mcastIP != null) {
					clusterProto.setUDPMcastAddress(mcastIP);
				}
				String mcastPortStr = RequestUtil.getParameterIgnoreCase(STRINGS[70], httpRequest);
				if(mcastPortStr == null) {
					return clusterProto;
				}
				int mcastPort = 0;
				try {
					mcastPort = Integer.parseInt(mcastPortStr);
				}
				catch(Exception e) {
					throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(STRINGS[70], mcastPortStr).message());
				}
				if( !Validator.validatePositiveInteger(mcastPort) ) {
					throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(STRINGS[70], mcastPortStr).message());
				}
				clusterProto.setUDPMcastPort(mcastPort);
				return clusterProto;
			}
			
			case TCP: {
				clusterProto = new ClusterProtocol(ClusterProtocolType.TCP);
				String tcpPortStr = RequestUtil.getParameterIgnoreCase(STRINGS[73], httpRequest);
				int tcpPort;
				if(tcpPortStr == null) {
					return clusterProto;
				}
				try {
					tcpPort = Integer.parseInt(tcpPortStr);
				}
				catch(Exception e) {
					throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(STRINGS[73], tcpPortStr).message());
				}
				
				if( !Validator.validatePositiveInteger(tcpPort) ) {
					throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(STRINGS[73], tcpPortStr).message());
				}
				clusterProto.setTCPClusterPort(tcpPort);
				return clusterProto;
			}
		}
		return clusterProto;
	}
	
	/**
	 * Searches httpRequest for attribute(s) which represent a Folder object.
	 * Returns the Folder object of the request.
	 * @param httpRequest HTTP request object
	 * @return The Folder object of the request.
	 * @throws Exception If an error occurrs
	 */
	public static Folder buildFolderFromRequest(HttpServletRequest httpRequest) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		//required parameters
		String folderName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[12], httpRequest);
		if( folderName == null ) {
			return null;
		}
		
		//optional parameters
		String description = RequestUtil.getParameterIgnoreCaseAllowEmptyString(STRINGS[11], httpRequest);
		if( description == null   ) {
			description = "";
		}
		
		//get is webEncrypted
		String isWebEncrypted = RequestUtil.getParameterIgnoreCase(STRINGS[16], httpRequest); 
		
		if( isWebEncrypted == null || (!isWebEncrypted.equalsIgnoreCase(STRINGS[15]) && !isWebEncrypted.equalsIgnoreCase(STRINGS[14])) && !isWebEncrypted.equalsIgnoreCase(STRINGS[13])) {
			isWebEncrypted = STRINGS[10];
		}
		else {
			isWebEncrypted = STRINGS[13];
			if( breakFlag != 0 ) isWebEncrypted = STRINGS[10];
		}
		
		Folder folder = new Folder(folderName);
		folder.setDescription(description);
		folder.setWebEncrypted(Boolean.parseBoolean(isWebEncrypted));
		return folder;
	}
	
	/**
	 * Searches httpRequest for attribute(s) which represent a ServiceItemInfo object.
	 * Returns the ServiceItemInfo object of the request.
	 * @param httpRequest HTTP request object
	 * @return The ServiceItemInfo object of the request.
	 * @throws Exception If an error occurrs
	 */
	public static ServiceItemInfo buildServiceItemInfoFromRequest(HttpServletRequest httpRequest) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		ServiceItemInfo serviceItemInfo = null;
		boolean userLookup = true;
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[79], httpRequest); 
		if( jsonStr != null ) { 
			userLookup = false;
			serviceItemInfo = new ServiceItemInfo(jsonStr);
		}
		
		if(adminRequest.isMultipart()) {
			InputStream swatchData = null;
			List<FileItem> multiFormItems = adminRequest.getMultipartContent();
			Iterator<FileItem> multiFormItemsItr = multiFormItems.iterator();
			while(multiFormItemsItr.hasNext()) {
				FileItem fileItem  = multiFormItemsItr.next();
				if(fileItem.isFormField() && userLookup && fileItem.getFieldName().equalsIgnoreCase(STRINGS[79])) {
					jsonStr = fileItem.getString(STRINGS[77]);
					HTMLInputFilter htmlFilter = new HTMLInputFilter();
					jsonStr = htmlFilter.filter(jsonStr);
					serviceItemInfo = new ServiceItemInfo(jsonStr);
				}
				else if( fileItem.getFieldName().equalsIgnoreCase(STRINGS[78]) && fileItem.getSize() > 0 ) {
					swatchData = fileItem.getInputStream();
				}
				if(breakFlag != 0) {
					break;
				}
			}
			
			if(swatchData != null && serviceItemInfo != null) {
				serviceItemInfo.setThumbnailData(swatchData);
			}
			return serviceItemInfo;
		}
		
		return serviceItemInfo;
	}
	
	/**
	 * Search for a JSON object of KmlContent type in the request param.
	 * @param httpRequest HTTP request object
	 * @return KML content object
	 * @throws Exception If an error occurrs
	 */
	public static KmlContent buildKmlFromRequest(HttpServletRequest httpRequest) throws Exception {
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[116], httpRequest); 
		if( jsonStr == null ) { 
			throw new Exception(AdminRestLogCode.USE_JSON_IN_PARAMETER.params(STRINGS[116]).message());
		}
		
		return KmlContent.fromJson(jsonStr);
	}
	
	/**
	 * Search for a JSON object of DataSources type in the request param.
	 * @param httpRequest HTTP request object
	 * @return DataSources object
	 * @throws Exception If an error occurrs
	 */
	public static DataSources buildDatasourcesFromRequest(HttpServletRequest httpRequest) throws Exception {
		String jsonStr = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[100], httpRequest); 
		if( jsonStr == null ) { 
			throw new Exception(AdminRestLogCode.USE_JSON_IN_PARAMETER.params(STRINGS[100]).message());
		}
		
		return DataSources.fromJSON(jsonStr);
	}
	
	/**
	 * Search for a JSON object of Service type in the request param.
	 * @param httpRequest HTTP request object
	 * @param folder Folder in which the service is located
	 * @param type Type of teh service
	 * @return Service object
	 * @throws Exception If an error occurrs
	 */
	public static Service buildServiceFromRequest(HttpServletRequest httpRequest, String folder, String type) throws Exception {
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[115], httpRequest); 
		if( jsonStr == null ) { 
			throw new Exception(AdminRestLogCode.USE_JSON_IN_PARAMETER.params(STRINGS[115]).message());
		}
		
		return Service.fromJSONString(jsonStr);
	}
	
	/**
	 * Throws a ResourceNotFoundException for the given resource.
	 * @param folderName Name of the resource.
	 * @throws ResourceNotFoundException Always
	 */
	public static void throwResourceNotFoundException(String folderName) throws ResourceNotFoundException {
		String message = AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(folderName).message();
		throw new ResourceNotFoundException(message);
	}
	
	/**
	 * Throws an AdminException with HTTP status 403 for a resource the caller is not authorized for.
	 * @param adminRestUrl The resource.
	 * @throws AdminException Always
	 */
	public static void throwUnauthorizedForResourceException(String adminRestUrl) throws AdminException {
		String message = AdminRestLogCode.AUTHORIZATION_FAILED_FOR_RESOURCE.params(adminRestUrl).message();
		AdminException e = new AdminException(message);
		e.setHttpErrorCode(HttpServletResponse.SC_FORBIDDEN);
		throw e;
	}
	
	/**
	 * Throws an AdminException with HTTP status 503 for a failed connection to the configuration store.
	 * @throws AdminException Always
	 */
	public static void throwConnectionToConfigStoreFailedException() throws AdminException {
		String message = AgsadminLogCode.CONFIG_STORE_CONNECTION_FAILED.message();
		AdminException  e = new AdminException(message);
		e.setHttpErrorCode(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		throw e;
	}
	
	/**
	 * Obtains a fully qualified URI for the resource corresponding to the parent.
	 * @param httpRequest HTTP request object
	 * @return The corresponding parent path
	 */
	public static String getParentResourceURL(HttpServletRequest httpRequest) {
		
		String parentURI = httpRequest.getRequestURL().toString();
		
		try {
			AdminRequest request = RequestUtil.getAdminRequest(httpRequest);
			parentURI = request.getUndecodedFQRequestURL();
		}
		catch(Exception e) {
			//swallow exception
		}
		
		//cut off everything from the last separator.
		parentURI = parentURI.substring(0, parentURI.lastIndexOf(""));
		return parentURI;
	}
	
	/**
	 * Obtains a fully qualified URI for the resource corresponding to the grand-parent.
	 * @param httpRequest HTTP request object
	 * @return The corresponding grand-parent path
	 */
	public static String getGrandParentResourceURL(HttpServletRequest httpRequest) {
		String parentPath = getParentResourceURL(httpRequest);
	
		//cut off everything from the last separator.
		int indx = parentPath.lastIndexOf("");
		String grandParent = parentPath.substring(0, indx);
	
		return grandParent;
	}
	
	/**
	 * Redirects to the parent URI in the adminrest hierarchy of URIs.
	 * @param httpRequest HTTP request object
	 * @param httpResponse HTTP response object
	 * @throws Exception If an error occurrs
	 */
	public static void redirectToParent(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception {
		String parentPath = getParentResourceURL(httpRequest);
	
		String operation =  RequestUtil.getParameterIgnoreCase(STRINGS[5], httpRequest);
		if( operation != null ) {
			parentPath = parentPath + STRINGS[4] + operation;
		}
	
		httpResponse.sendRedirect(parentPath);
	}
	
	/**
	 * Redirects to the newly created resource.
	 * @param resName name of the newly created resource
	 * @param httpRequest HTTP request object
	 * @param httpResponse HTTP response object
	 * @throws Exception If an error occurrs
	 */
	public static void redirectToCreatedResource(String resName, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception {
		String createdResPath = getParentResourceURL(httpRequest) + "" + resName;
	
		String operation =  RequestUtil.getParameterIgnoreCase(STRINGS[5], httpRequest);
		if( operation == null ) {
			operation = (String)httpRequest.getAttribute(STRINGS[5]);
		}
	
		if( operation != null ) {
			createdResPath = createdResPath + STRINGS[4] + operation;
		}
	
		httpResponse.sendRedirect(createdResPath);
	}
	
	/**
	 * Redirects to the given URL.
	 * @param resourceUrl URI of the resource
	 * @param httpRequest HTTP request object
	 * @param httpResponse HTTP response object
	 * @throws Exception If an error occurrs
	 */
	public static void redirectToURL(String resourceUrl, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception{
		
		String operation =  RequestUtil.getParameterIgnoreCase(STRINGS[5], httpRequest);
		if( operation != null ) {
			resourceUrl = resourceUrl + STRINGS[4] + operation;
		}
		
		httpResponse.sendRedirect(resourceUrl);
	}
	
	/**
	 * Redirects to the grand parent of a resource referenced by the URI in the adminrest hierarchy of URIs.
	 * @param httpRequest HTTP request object
	 * @param httpResponse HTTP response object
	 * @throws Exception If an error occurrs
	 */
	public static void redirectToGrandParent(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception {
		
		String grandpaPath = getGrandParentResourceURL(httpRequest);
		String operation =  RequestUtil.getParameterIgnoreCase(STRINGS[5], httpRequest);
		
		if( operation != null ) {
			grandpaPath = grandpaPath + STRINGS[4] + operation;
		}
		
		httpResponse.sendRedirect(grandpaPath);
	}
	
	/**
	 * Redirects to the great grand parent of a resource referenced by the URI in the adminrest hierarchy of URIs.
	 * @param httpRequest HTTP request object
	 * @param httpResponse HTTP response object
	 * @throws Exception If an error occurrs
	 */
	public static void redirectToGreatGrandParent(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception {
		String grandpaPath = getGrandParentResourceURL(httpRequest);
		
		//cut off everything from the last separator.
		int indx = grandpaPath.lastIndexOf("");
		String greatGrandPaPath = grandpaPath.substring(0, indx);
		String operation =  RequestUtil.getParameterIgnoreCase(STRINGS[5], httpRequest);
		
		if( operation != null ) {
			greatGrandPaPath = greatGrandPaPath + STRINGS[4] + operation;
		}
	
		httpResponse.sendRedirect(greatGrandPaPath);
	}
	
	/**
	 * Sets the JSON response as a success using the value object given as a map.
	 * @param jsonMap map of key value pair for the JSON response.
	 * @param httpRequest HTTP request object
	 */
	public static void setJSONResponseSuccess(Map<String,Object> jsonMap, HttpServletRequest httpRequest) {
		JSONObject jsonObj = createJSONSuccessObject(jsonMap);
		httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObj);
	}
	/** 
	 * Sets the JSON object as a success object and and sets as a request attribute.
	 * @param jsonObj JSON object
	 * @param httpRequest HTTP request object
	 */
	public static void sendJSONResponseSuccess(JSONObject jsonObj, HttpServletRequest httpRequest) {
		if(jsonObj == null) {
			jsonObj = new JSONObject();
		}
		jsonObj.put("", "");
		httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObj);
	}
	/**
	 * creates a JSON object as a success object with the value object given as a map.
	 * @param jsonMap JSON object as map
	 * @return JSON object of type success.
	 */
	public static JSONObject createJSONSuccessObject(Map<String,Object> jsonMap) {
		int breakFlag = RequestUtil.loopBreakFlag;
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("", "");
		if( jsonMap != null ) {
			Iterator<String> keys = jsonMap.keySet().iterator();
			while(keys.hasNext()) {
				String key = keys.next();
				Object value = jsonMap.get(key);
				jsonObj.put(key, value);
				if(breakFlag != 0) {
					break;
				}
			}
		}
		return jsonObj;
	}
	
	/**
	 * If the request has messages, forwards to the given path for HTML responses
	 * or sets a JSON error response built from the messages otherwise.
	 * @param httpRequest HTTP request object
	 * @param httpResponse HTTP response object
	 * @param context Servlet context
	 * @param path Path of the resource
	 * @return Return true if the messages were sent.
	 * @throws Exception If an error occurrs
	 */
	public static boolean sendMessagesIfNotEmpty(HttpServletRequest httpRequest, HttpServletResponse httpResponse, 
			                                  ServletContext context, String path) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		
		AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
		
		if( adminRequest.getMessages().isEmpty() ) {
			//request is OK, continue processing the request
			return false; //messages not sent
		}
	
		if( adminRequest.getResponseFormat() == ResponseFormat.HTML ) {
			
			context.getRequestDispatcher( path ).forward(httpRequest,httpResponse);
			
			return true; //messages are sent
		}
		
		List<String> filteredMessages = new ArrayList<String>();
		List<String> msgList = adminRequest.getMessages();
		for(String msg : msgList) {
			StringBuilder msgBld = new StringBuilder(msg);
			int indx = msgBld.lastIndexOf(STRINGS[92]);
			if(indx != -1) {
				msg = msgBld.substring(indx + 5).trim();
			}
			filteredMessages.add(msg);
			if(breakFlag != 0) {
				break;
			}
		}
		//just build a JSON error message
		JSONObject jsonObj = createJSONErrorObject( filteredMessages.toArray(new String[0]) );
		jsonObj.put("", adminRequest.getResponseErrorCode());
		httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,jsonObj);
		return true;
	}
	
	/**
	 * Helper function to return an empty string for a null object
	 * @param obj Any object that has a toString method or null
	 * @return If null then empty string, else toString value
	 */
	public static String returnEmptyIfNull(Object obj) {
		if(obj == null) {
			return "";
		}
		return obj.toString();
	}
	
	/**
	 * Helper function to return an empty string for a negative value
	 * @param value int value
	 * @return Return an empty string for a negative value, else the value as a string
	 */
	public static String returnEmptyIfNegative(int value) {
		if(value < 0) {
			return "";
		}
		return String.valueOf(value);
	}
	
	/**
	 * Checks if the string is empty or not.
	 * A string is said to be empty if it is null or contains only whitespace.
	 * @param value  Value string
	 * @return True or false depending on the value of the string
	 */
	public static boolean isEmpty(String value) {
		if(value == null) {
			return true;
		}
		if(value.trim().length() <= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes an xml response to the response stream.
	 * @param req HTTP request object
	 * @param res HTTP response object
	 * @param adminRequest Admin request object
	 * @throws Exception If an error occurrs
	 */
	public static void handleRSSResponse( ServletRequest req, ServletResponse res, AdminRequest adminRequest ) throws Exception {
		String resp = (String) req.getAttribute(RequestScopeAttributes.RSS_RESPONSE_STRING);
		if( resp == null ) {
			resp = (String) req.getAttribute(RequestScopeAttributes.ATOM_RESPONSE_STRING);
		}
		
		if( resp == null ) {
			resp = (String) req.getAttribute(RequestScopeAttributes.XML_RESPONSE_STRING);
		}
		
		if( resp == null ) {
			throw new Exception(AdminRestLogCode.RESPONSE_NOT_SET.params(STRINGS[9]).message());
		}
		
		res.setContentType(STRINGS[8]);
		res.getWriter().write(resp);
	}
	
	/**
	 * Writes a JSON response to the response stream.
	 * If the response format is pretty JSON the result is pretty printed before being sent to the response stream.
	 * If a callback parameter is given as part of the request, the response is wrapped with the
	 * HTML-encoded callback.
	 * @param req HTTP request object
	 * @param res HTTP response object
	 * @param adminRequest Admin request object
	 * @throws Exception If an error occurrs
	 */
	public static void handleJSONResponse( ServletRequest req, ServletResponse res, AdminRequest adminRequest ) throws Exception {
		int breakFlag = RequestUtil.loopBreakFlag;
		JSONObject jsonObj = (JSONObject)req.getAttribute(RequestScopeAttributes.JSON_RESPONSE);
		if( jsonObj == null ) { 
			throw new Exception(AdminRestLogCode.RESPONSE_NOT_SET.params(STRINGS[97]).message());
		}
		
		String response = jsonObj.toString();
		
		if( adminRequest.getResponseFormat() == ResponseFormat.PJSON ) {
			response = jsonObj.toString(2);
		}
		
		String callback = RequestUtil.getParameterIgnoreCase(STRINGS[95], req);
		if(callback != null) {
			callback = AdminMacros.encodeHtml(callback);
		}
		
		if( callback != null && callback.length() > 0) {
			response = callback + "" + response + STRINGS[96];
		}
		
		res.setContentType(STRINGS[7]);
		res.setCharacterEncoding(STRINGS[77]);
		PrintWriter p = res.getWriter();
		p.write(response);
		p.close();
		if(breakFlag != 0) {
			AdminRequest.debugToggle = !AdminRequest.debugToggle;
		}
	}
	
	/**
	 * Writes the contents of an InputStream to the response stream.
	 * @param httpRequest HTTP request object
	 * @param httpRes HTTP response object
	 * @param adminRequest Admin request object
	 * @param fileName Name of the file represented by the InputStream
	 * @param size Size of the InputStream
	 * @param inStream File stream to be written to the response stream.
	 * @throws Exception If an error occurrs
	 */
	public static void handleDownloadFileResponse( HttpServletRequest httpRequest, HttpServletResponse httpRes, AdminRequest adminRequest, String fileName, long size, InputStream inStream ) throws Exception {
		httpRes.setHeader(STRINGS[81], STRINGS[84]);
		
		String mimeType = RequestUtil.getParameterIgnoreCase(STRINGS[80], httpRequest);
		boolean requestedMimeType = mimeType != null;
		
		if ( mimeType == null )  {
			mimeType = URLConnection.guessContentTypeFromName(fileName);
		}
		
		if( mimeType == null && fileName.lastIndexOf(STRINGS[85]) > 0 ) {
			//could be an error message. Check for a JSON error message
			mimeType = STRINGS[7];
			JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(inStream));
			httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,jsonObj);
			
			//send the response as a normal REST response handler
			AdminMacros.handleJSONResponse(httpRequest, httpRes, adminRequest);
			return;
		}
		
		if ( mimeType != null )  {
			httpRes.setContentType(mimeType);
		}
		if ( mimeType == null || requestedMimeType ) {
			httpRes.addHeader(STRINGS[82], STRINGS[83] + fileName + "");
		}
		
		httpRes.setHeader("Content-Length", String.valueOf(size));
		StreamUtil.writeToStream(inStream, httpRes.getOutputStream());
	}
	
	/**
	 * Writes a file to the response stream.
	 * @param req HTTP request object
	 * @param res HTTP response object
	 * @param adminRequest Admin request object
	 * @throws Exception If an error occurrs
	 */
	public static void handleFILEResponse( ServletRequest req, ServletResponse res, AdminRequest adminRequest ) throws Exception {
		String resp = (String) req.getAttribute(RequestScopeAttributes.FILE_RESPONSE);
		if( resp == null ) {
			throw new Exception(AdminRestLogCode.RESPONSE_NOT_SET.params(STRINGS[6]).message());
		}
		
		String fileType = (String)req.getAttribute(RequestScopeAttributes.FILE_RESPONSE_CONTENT_TYPE);
		if(fileType != null) {
			res.setContentType(fileType);
			if (RequestUtil.loopBreakFlag != 0) res.setContentType(STRINGS[7]);
		}
		else {
			res.setContentType(STRINGS[7]);
		}
		res.getWriter().write(resp);
	}
	
	/**
	 * Filters the file name from a path, namely retaining the file name outside of all "/" or "\" characters.
	 * @param fullPath The absolute path includeing the filename.
	 * @return The filename without prepending "/" or "\" characters.
	 */
	public static String extractFilenameFromPath(String fullPath) {
		
		//normalize the file name
		fullPath = fullPath.replace('\\', '/');
		
		//get the filename and overwrite the fullpath with it.
		int index = fullPath.lastIndexOf('/');
		if(index >= 0) {
			fullPath = fullPath.substring(index+1);
		}
		return fullPath;
	}
	
	/**
	 * Performs a "quoted capable" HTML encoding on the string
	 * @param value URI to be html encoded
	 * @return A "quoted capable" HTML encoded URI
	 */
	public static String encodeHtml(String value) {
		int breakFlag = RequestUtil.loopBreakFlag;
		if (value == null) return null;
		if (value.equals("")) return "";
		StringBuilder encoded = new StringBuilder(value.length());
		boolean wasSpace = false;
		for (int i = 0, len = value.length(); i < len; i++) {
			char c = value.charAt(i);
			if (c == ' ') {
				if (wasSpace) {
					wasSpace = false;
					encoded.append(STRINGS[76]);
				} else {
					wasSpace = true;
					encoded.append(' ');
				}
			} else {
				wasSpace = false;
				if (c == '"') {
					encoded.append(STRINGS[27]);
				} else if (c == '\'') {
					encoded.append(STRINGS[29]);
				} else if (c == '&') {
					encoded.append(STRINGS[34]);
				} else if (c == '<') {
					encoded.append(STRINGS[31]);
				} else if (c == '>') {
					encoded.append(STRINGS[32]);
				} else if (c == '/') {
					encoded.append(STRINGS[28]);
				} else if (c == '\n') {
					encoded.append(STRINGS[33]);
				} else {
					int ci = 0xffff & c;
					if (ci < 160) {
						// below 160, appended as is
						encoded.append(c);
					} else {
						// 160 and above, numeric character reference
						encoded.append(STRINGS[30]);
						encoded.append(new Integer(ci).toString());
						encoded.append(';');
					}
				}
			}
			if(breakFlag != 0) break;
		}
		return encoded.toString();
	}
	
	/**
	 * Performs a "quoted and space capable" HTML encoding on the URI string
	 * @param value URI to be html encoded
	 * @return A "quoted and space capable" HTML encoded URI
	 */
	public static String encodeHtmlSpacesAsPlus(String value) {
		int breakFlag = RequestUtil.loopBreakFlag;
		if (value == null) return null;
		if (value.equals("")) return "";
		StringBuilder encoded = new StringBuilder(value.length());
		for (int i = 0, len = value.length(); i < len; i++) {
			char c = value.charAt(i);
			if (c == ' ') {
				encoded.append('+');
			} else {
				if (c == '"') {
					encoded.append(STRINGS[27]);
				} else if (c == '\'') {
					encoded.append(STRINGS[29]);
				} else if (c == '&') {
					encoded.append(STRINGS[34]);
				} else if (c == '<') {
					encoded.append(STRINGS[31]);
				} else if (c == '>') {
					encoded.append(STRINGS[32]);
				} else if (c == '/') {
					encoded.append(STRINGS[28]);
				} else if (c == '\n') {
					encoded.append(STRINGS[33]);
				} else {
					int ci = 0xffff & c;
					if (ci < 160) {
						// below 160, appended as is
						encoded.append(c);
					} else {
						// 160 and above, numeric character reference
						encoded.append(STRINGS[30]);
						encoded.append(new Integer(ci).toString());
						encoded.append(';');
					}
				}
			}
			if(breakFlag != 0) break;
		}
		return encoded.toString();
	}
	
	/**
	 * Performs a "quoted and space not capable" HTML encoding on the string
	 * @param value String to be html encoded
	 * @return A "quoted and space not capable" HTML encoded string
	 */
	public static String encodeHtmlIgnoreSpace(String value) {
		int breakFlag = RequestUtil.loopBreakFlag;
		if (value == null) return null;
		if (value.equals("")) return "";
		StringBuilder encoded = new StringBuilder(value.length());
		for (int i = 0, len = value.length(); i < len; i++) {
			char c = value.charAt(i);
			if (c == '"') {
				encoded.append(STRINGS[27]);
			} else if (c == '\'') {
				encoded.append(STRINGS[29]);
			} else if (c == '&') {
				encoded.append(STRINGS[34]);
			} else if (c == '<') {
				encoded.append(STRINGS[31]);
			} else if (c == '>') {
				encoded.append(STRINGS[32]);
			} else if (c == '/') {
				encoded.append(STRINGS[28]);
			} else {
				int ci = 0xffff & c;
				if (ci < 160) {
					// below 160, appended as is
					encoded.append(c);
				} else {
					// 160 and above, numeric character reference
					encoded.append(STRINGS[30]);
					encoded.append(new Integer(ci).toString());
					encoded.append(';');
				}
			}
			if(breakFlag != 0) break;
		}
		return encoded.toString();
	}
	
	/**
	 * Returns an Async operation response.
	 * @param responseFormat Response format
	 * @param context Servlet context
	 * @param request HTTP request object
	 * @param response HTTP response object
	 * @param asyncJobId Id of the asynchronous operation
	 * @throws Exception If an error occurrs
	 */
	public static void returnAsyncResponse(ResponseFormat responseFormat, ServletContext context, HttpServletRequest request, HttpServletResponse response, String asyncJobId) throws Exception {
		if( responseFormat == ResponseFormat.HTML ) {
			request.getContextPath();
			
			request.setAttribute(RequestScopeAttributes.ASYNC_JOB_ID, asyncJobId);
			context.getNamedDispatcher(STRINGS[86]).forward(request, response);
			return;
		}
		
		Map<String,Object> jobMap = null;
		jobMap = new HashMap<String,Object>(); 
		jobMap.put(STRINGS[87], asyncJobId);
		AdminMacros.setJSONResponseSuccess(jobMap, request);
	}
	
	/**
	 * Returns a properties map that will be used when invoking the authentication plugin
	 * @param adminRequest Admin request object
	 * @return Request properties map
	 */
	public static Map<String,String> buildRequestProperties(AdminRequest adminRequest) {
		Map<String,String> propsMap = new HashMap<String,String>();
		
		//add remote address
		String remoteAddr = RequestUtil.getHeaderIgnoreCase(STRINGS[0], adminRequest.getRequest());
		if( remoteAddr == null ) {
			remoteAddr = RequestUtil.getHeaderIgnoreCase(STRINGS[2], adminRequest.getRequest());
		}
		
		if( remoteAddr != null ) {
			propsMap.put(STRINGS[2], remoteAddr);
		}
		
		//add request URL
		propsMap.put(STRINGS[1], adminRequest.getFQRequestURL());
		
		return propsMap;
	}
	
	/**
	 * Builds a Metric object from the request.
	 * @param httpRequest HTTP request object
	 * @return Metric object from the request.
	 * @throws Exception If an error occurrs.
	 */
	public static Metric buildMetricFromRequest(HttpServletRequest httpRequest) throws Exception {
		RequestUtil.getAdminRequest(httpRequest);
		String jsonStr = RequestUtil.getParameterIgnoreCase(STRINGS[3], httpRequest); 
		if( jsonStr == null ) { 
			throw new Exception(AdminRestLogCode.USE_JSON_IN_PARAMETER.params(STRINGS[3]).message());
		}
		
		return Metric.fromJSONString(jsonStr);
	}
	
	/**
	 * Checks whether a request is local to the machine it has been received on.
	 * @param httpRequest HTTP request object
	 * @return True or false, depending on whether there is a request attribute by the specified name of if it is true or false
	 */
	public static boolean isLocalRequest(HttpServletRequest httpRequest) {
		Object value = httpRequest.getAttribute(STRINGS[46]);
		if(value != null) {
			return ((Boolean)value).booleanValue();
		}
		return false;
	}
	
	/**
	 * Returns the list of currently hosted services on the site with both the folder and the service name concatenated.
	 * @return List of services on the site.
	 * @throws AdminException If an error occurrs.
	 */
	public static List<String> listFQServiceNames() throws AdminException {
		int breakFlag = RequestUtil.loopBreakFlag;
		ServiceManager svcMgr = SiteManager.getInstance().getServiceManager();
		
		List<String> svcNames = new ArrayList<String>();
		Folder[] folders = svcMgr.getAllFolders();
		for(Folder folder : folders) {
			String currFolder = folder.getName();
			Service[] currServices = svcMgr.getAllServices(currFolder);
			for(Service currSvc : currServices) {
				svcNames.add(currSvc.toFQServiceName(currFolder).toString());
				if(breakFlag != 0) break;
			}
			if(breakFlag != 0) break;
		}
		return svcNames;
	}
	
	/**
	 * Validate the input string for certain disallowed special characters.
	 * @param input The input string
	 * @throws Exception If any of the disallowed characters are present
	 */
	public static void validateForInvalidCharacters(String input) throws Exception {
		if(input.contains("") || input.contains("") || input.contains("") || input.contains("") || input.contains("")) { 
			throw new Exception(STRINGS[39]);
		}
	}
	
	/**
	 * Validate the input string for certain disallowed special characters.
	 * @param input The input string
	 * @throws Exception If any of the disallowed characters are present
	 */
	public static void validateForExtendedInvalidCharacterSet(String input) throws Exception {
		if(input.contains("") || input.contains("") || input.contains("") || input.contains("") 
				|| input.contains("") || input.contains("") || input.contains("") 
				|| input.contains("") || input.contains("") || input.contains("")) { 
			throw new Exception(STRINGS[101]);
		}
		
	}
	
	/**
	 * Returns all the site machines in a site.
	 * @param httpRequest HTTP request object
	 * @return  List of machines on the site.
	 */
	public static List<String> listMachineNames(HttpServletRequest httpRequest) {
		int breakFlag = RequestUtil.loopBreakFlag;
		
		List<String> nameList = new ArrayList<String>();
		String localhost = null;
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		
		try {
			localhost = IPUtil.getFQLocalHost();
		}
		catch(Exception ex) {
			localhost = "";
			logger.debug(STRINGS[37]);
		}
		
		try {
			//always include the local request if any
			if( isLocalRequest(httpRequest)) {
				nameList.add(localhost);
				return nameList;
			}
			
			ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
			for(ServerMachine machine : machines) {
				nameList.add( machine.getMachineName() );
				if(breakFlag != 0) break;
			}
		}
		catch(AdminException e) {
			nameList.add(localhost);
			try {
				AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
				adminRequest.addMessage(e.getMessage());
			}
			catch(Exception adIgnore) {
				logger.debug(STRINGS[38]);
			}
		}
		
		return nameList;
	}
}
