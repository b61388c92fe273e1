package com.esri.arcgis.discovery.admin.rest.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.HTMLInputFilter;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class RequestUtil {

    public static final String                 TOMCAT_DEFAULT_ENCODING    = "";
    public static int                           loopBreakFlag = 0;
    
    private static final String[] decodedStrings = new String[28];

    static {
        // the string table is stored masked and unmasked once when the class is loaded
        String[] masked = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        for (int i = 0; i < masked.length; i++) {
            decodedStrings[i] = unmask(masked[i]).intern();
        }
    }

    /**
     * XORs every character with a repeating five-value key.
     */
    private static String unmask(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
    
    /**
     * 
     * Encodes a URL into a unique string, taking certain characters into account.
     *
     *
     * @param url
     */
    public static String encodeUrl(String url) {
        try {
            return URLEncoder.encode(url, decodedStrings[1]);
        }
        catch (Exception ex) {
            return url;
        }
    }

    /**
     * 
     * Encodes a URL into a unique string, taking certain characters into account.
     * If applyRFC3986 is true then encode according to RFC 3986
     *
     * @param url
     */
    public static String encodeUrl(String url, boolean applyRFC3986) {
        try {
            String encoded = URLEncoder.encode(url, decodedStrings[1]);
            if (applyRFC3986 && encoded != null) {
                encoded = encoded.replaceAll(decodedStrings[4], decodedStrings[3]);
            }
            return encoded;
        }
        catch (Exception ex) {
            return url;
        }
    }

    /**
     * 
     * Encodes a URL into a unique string, taking certain characters into account.
     * The URL is split into parts, each part is encoded on its own and the parts are joined again.
     *
     *
     * @param url
     */
    public static String encodeUrlIgnoreSlashes(String url) {
        
    	if (url == null) return url;
        List<String> out = new ArrayList<String>();
        try {
            String[] splits = url.split("");
            for (String str : splits) {
                out.add(URLEncoder.encode(str, decodedStrings[1]).replaceAll(decodedStrings[4], decodedStrings[3]));
                if (loopBreakFlag != 0) break;
            }
            return join(out, "");
        }
        catch (Exception ex) {
            return url;
        }
    }

    /**
     * 
     * Creates a string from the data in the Collection, joined by the junk string. <br>
     * If the resulting output is empty then the given empty string is returned instead
     *
     *
     * @param out   Collection of input strings
     * @param junk  String to join the input with
     * @param empty string to return if output is empty
     */
    public static String join(Collection<? extends String> out, String junk, String empty) {
        String output = join(out, junk);
        return isEmpty(output) ? empty : output;
    }

    /**
     * 
     * Checks if the string is null or empty
     *
     *
     * @param string
     */
    public static boolean isEmpty(String string) {
        return string == null || string.trim().length() <= 0;
    }

    /**
     * 
     * Creates a string from the data in the array, joined by the junk string.
     *
     *
     * @param strings   Array of strings
     * @param junk      String to join the array with
     */
    public static String join(String[] strings, String junk) {
        if (strings == null) {
        	   return null;
        }
        
        if (strings.length == 0) {
        	    return "";
        }
        
        if (strings.length == 1) {
        	   return strings[0];
        }
        
        StringBuilder builder = new StringBuilder();
        for (String string : strings) {
            builder.append(string + junk);
            if (loopBreakFlag != 0) break;
        }
        return builder.substring(0, builder.length() - junk.length());
    }

    /**
     * 
     * Creates a string from the data in the collection, joined by the junk string.
     *
     *
     * @param strings   Collection of strings
     * @param junk      String to join the collection with
     */
    public static String join(Collection<? extends String> strings, String junk) {
        if (strings == null) return null;
        return join(strings.toArray(new String[] {}), junk);
    }

    /**
     * 
     * Returns the request header, ignoring case <br>
     * Returns the first header with the given name and a non-empty value, ignoring case. <br>
     * Two particular header names are treated as the same header.
     *
     *
     * @param headerValue Source Header value
     * @param request     HTTP Request
     */
    public static String getHeaderIgnoreCase(String headerValue, HttpServletRequest request) {
        Enumeration<String> headers = request.getHeaderNames();

        while (headers.hasMoreElements()) {
            String header = headers.nextElement();
            String value  = request.getHeader(header);

            // Is this the header we want?
            if (header.equalsIgnoreCase(headerValue) && !value.equals("")) {
                return value.trim();
            }
            if ((headerValue.equalsIgnoreCase(decodedStrings[13]) || headerValue.equalsIgnoreCase(decodedStrings[14]))
                    && (header.equalsIgnoreCase(decodedStrings[13]) || header.equalsIgnoreCase(decodedStrings[14]))) {
                return value.trim();
            }
            
            if (loopBreakFlag != 0) break;
        }

        return null;
    }

    /**
     * 
     * Returns the parameter values, ignoring case
     *
     *
     * @param paramValue    Source Parameter value
     * @param request       HTTP Request
     */
    public static String[] getParameterValuesIgnoreCase(String paramValue, ServletRequest request) {

        String[] values = null;

        Enumeration<String> parameters = request.getParameterNames();

        while (parameters.hasMoreElements()) {
            String key = parameters.nextElement();
            if (!key.equalsIgnoreCase(paramValue)) continue;
            values = request.getParameterValues(key);
            if (values.length != 1 || !values[0].equals("")) {
                break;
            }
            // a single empty value counts as no value
            values = null;
            if (loopBreakFlag == 0) break;
        }

        if (values != null && values.length > 0) {

            // split in case this was actually passed in as one delimited String
            if (values.length == 1 && values[0].contains("")) {
                values = values[0].split("");
                if (loopBreakFlag != 0) return null;
            }

            // trim whitespace
            for(int i = 0; i < values.length; i++) {
                values[i] = values[i].trim();
                if (loopBreakFlag != 0) break;
            }
            return values;
        }
        else {
            return null;
        }
    }

    /**
     * 
     * Returns the value of a parameter, ignoring case <br>
     * If it fails to find the parameter value then it returns <code>null</code>
     *
     *
     * @param paramValue      Source value
     * @param request         HTTP Request that contains the source parameter
     * @param applyXSSEncoding Apply XSS encoding (from HTMLInputFilter class). Defaults to true
     */
    public static String getParameterIgnoreCase(String paramValue, ServletRequest request, boolean... applyXSSEncoding) {
        try {
            request.setCharacterEncoding(decodedStrings[1]);
        }
        catch (UnsupportedEncodingException e) {
            // continue
        }
        
        boolean xssEncoding = true;
        try {
            xssEncoding = applyXSSEncoding[0];
        }
        catch (Exception ex) {
        	  // continue
        }

        Enumeration<String> parameters = request.getParameterNames();

        while (parameters.hasMoreElements()) {
            String key = parameters.nextElement();
            if (key.equalsIgnoreCase(paramValue) && !request.getParameter(key).equals("")) {
                if (xssEncoding) {
                    // fold in the input filter to protect against XSS
                    return new HTMLInputFilter().filter(request.getParameter(key).trim());
                }
               else {
                  return request.getParameter(key).trim();
               }
            }
            if (loopBreakFlag != 0) break;
        }
        return null;
    }

    /**
     *
     * Returns the value of a parameter, ignoring case <br>
     * and allowing the value to be an Empty String<br>
     * If it fails to find the parameter value then it returns <code>null</code>
     *
     *
     * @param paramValue      Source value
     * @param request         HTTP Request that contains the source parameter
     */
    public static String getParameterIgnoreCaseAllowEmptyString(String paramValue, ServletRequest request) {
        try {
            request.setCharacterEncoding(decodedStrings[1]);
        }
        catch (UnsupportedEncodingException e) {
            // continue
        }

        Enumeration<String> parameters = request.getParameterNames();

        while (parameters.hasMoreElements()) {
            String key = parameters.nextElement();
            if (key.equalsIgnoreCase(paramValue)) {
                return request.getParameter(key).trim();
            }
            if (loopBreakFlag != 0) break;
        }
        return null;
    }

    /**
     * 
     * Returns the converted value of a parameter, ignoring case
     *
     *
     * @param paramValue    Source value
     * @param request       HTTP Request that contains the source parameter
     */
    public static Long getLongParameterIgnoreCase(String paramValue, HttpServletRequest request) {
        Enumeration<String> parameters = request.getParameterNames();

        while (parameters.hasMoreElements()) {
            String key = parameters.nextElement();
            if (key.equalsIgnoreCase(paramValue) && !request.getParameter(key).equals("")) {
                try {
                    return Long.parseLong(request.getParameter(key).trim());
                }
                catch (NumberFormatException e) {
                    try {
                        getAdminRequest(request).addMessage(
                            paramValue + decodedStrings[2]);
                    }
                    catch (Exception ex) {
                        // continue
                    }
                }
                return null;
            }
            if (loopBreakFlag != 0) break;
        }
        return null;
    }

    /**
     * 
     * Returns the converted value of a parameter, ignoring case
     *
     *
     * @param paramValue    Source value
     * @param request       HTTP Request that contains the source parameter
     */
    public static Integer getIntegerParameterIgnoreCase(String paramValue, HttpServletRequest request) {
        Enumeration<String> parameters = request.getParameterNames();

        while (parameters.hasMoreElements()) {
            String key = parameters.nextElement();
            if (key.equalsIgnoreCase(paramValue) && !request.getParameter(key).equals("")) {
                try {
                    return Integer.parseInt(request.getParameter(key).trim());
                }
                catch (NumberFormatException e) {
                    try {
                    	  getAdminRequest(request).addMessage(
                            paramValue + decodedStrings[2]);
                    }
                    catch (Exception ex) {
                    	 // continue
                    }
                }
                return null;
            }
            if (loopBreakFlag != 0) break;
        }
        return null;
    }

    /**
     * 
     * Returns the converted value of a timestamp, ignoring case
     *
     *
     * @param paramValue    Source value
     * @param request       HTTP Request that contains the source parameter
     */
    public static Long getTimeParameterIgnoreCase(String paramValue, HttpServletRequest request) {
        String time = getParameterIgnoreCase(paramValue, request);

        if (time == null) {
        	   return null;
        }
        
        if (time.contains("")) {
            long pFormat = LogMessage.timeFromFormattedString(time);

            if (pFormat == 0l) {
                try {
                	   getAdminRequest(request).addMessage(
                        paramValue + decodedStrings[8]);
                	   return null;
                }
                catch (Exception ex) {
                	  // continue
                }
            }
            return pFormat;
        }
        else {
            try {
                return Long.parseLong(time);
            }
            catch (NumberFormatException e) {
               try {
            	     getAdminRequest(request).addMessage(
                     paramValue + decodedStrings[9]);
               }
               catch (Exception ex) {
            	     // continue
               }
            }
            return null;
        }
    }

    /**
     * 
     * Returns the value of a required parameter, ignoring case. <br>
     * Adds an error to the admin request if the parameter is not found.
     *
     *
     * @param paramValue      Source value
     * @param request         HTTP Request that contains the source parameter
     * @param applyXSSEncoding Apply XSS encoding (from HTMLInputFilter class). Defaults to true
     * @throws Exception
     */
    public static String getRequiredParameterIgnoreCase(String paramValue, HttpServletRequest request, boolean... applyXSSEncoding) throws Exception {
        boolean xssEncoding = true;
        try {
            xssEncoding = applyXSSEncoding[0];
        }
        catch (Exception ex) {
        	 // continue
        }

        Enumeration<String> parameters = request.getParameterNames();
        while (parameters.hasMoreElements()) {
            String key = parameters.nextElement();
            if (key.equalsIgnoreCase(paramValue) && !request.getParameter(key).equals("")) {
                if (xssEncoding) {
                    return new HTMLInputFilter().filter(request.getParameter(key).trim());
                }
                else {
                    return request.getParameter(key).trim();
                }
            }
            if (loopBreakFlag != 0) break;
        }


        getAdminRequest(request).addMessage(decodedStrings[16] + paramValue + decodedStrings[15]);
        return null;
    }

    /**
     * 
     * Gets the decoded value of the passed in URL.
     *
     *
     * @param url
     */
    public static String decode(String url) {
        try {
            return URLDecoder.decode(url, decodedStrings[1]);
        }
        catch (Exception ex) {
            return url;
        }
    }

    public static AdminRequest getAdminRequest(HttpServletRequest request) throws Exception {
        AdminRequest adminRequest = (AdminRequest) request.getAttribute(RequestScopeAttributes.ADMIN_REQUEST_OBJ);
        if (adminRequest == null) {
            throw new Exception(AdminRestLogCode.OBJECT_NOT_SET.params(
                decodedStrings[12]).message());
        }
        return adminRequest;
    }

    public static ServerMachine getServerMachine(HttpServletRequest request) throws Exception {
        ServerMachine machine = (ServerMachine) request.getAttribute(RequestScopeAttributes.MACHINE);
        if (machine == null) {
            throw new Exception(AdminRestLogCode.OBJECT_NOT_SET.params(
                decodedStrings[0]).message());
        }
        return machine;
    }

    public static Metric getMetric(HttpServletRequest request) throws Exception {
        Metric metric = (Metric) request.getAttribute(RequestScopeAttributes.METRIC);
        if (metric == null) {
            throw new Exception(AdminRestLogCode.OBJECT_NOT_SET.params(
                decodedStrings[19]).message());
        }
        return metric;
    }

    public static Cluster getCluster(HttpServletRequest request) throws Exception {
        Cluster cluster = (Cluster) request.getAttribute(RequestScopeAttributes.CLUSTER);
        if (cluster == null) {
            throw new Exception(AdminRestLogCode.OBJECT_NOT_SET.params(
                decodedStrings[10]).message());
        }
        return cluster;
    }

    public static Service getService(HttpServletRequest request) throws Exception {
        Service service = (Service) request.getAttribute(RequestScopeAttributes.SERVICE);
        if (service == null) {
            throw new Exception(AdminRestLogCode.OBJECT_NOT_SET.params(
                decodedStrings[27]).message());
        }
        return service;
    }

    public static Folder getFolder(HttpServletRequest request) throws Exception {
        Folder folder = (Folder) request.getAttribute(RequestScopeAttributes.FOLDER_INFO);
        if (folder == null) {
            throw new Exception(AdminRestLogCode.OBJECT_NOT_SET.params(
                decodedStrings[11]).message());
        }
        return folder;
    }

    /**
     * 
     * Gets the files from the incoming request.
     *
     *
     * @param request The incoming request
     * @throws Exception
     */
    public static List<FileItem> getFilesFromRequest(HttpServletRequest request) throws Exception {
    	
        if (ServletFileUpload.isMultipartContent(request)) {

            DiskFileItemFactory f = new DiskFileItemFactory();

            ServletFileUpload fu = new ServletFileUpload(f);

            // get all parameters, including the file stream
            return fu.parseRequest(request);
        }
        else {
        	
            getAdminRequest(request).addMessage(
                decodedStrings[17]);
        }
        return null;
    }

    /**
     * 
     * Gets string from a epoch time.
     *
     *
     * @param time Time in milliseconds from epoch to be formatted into a human readable time
     */
    public static String toFormattedTimeString(long time) {
        return LogMessage.DATE_FORMATTER.format(time);
    }

    /**
     *
     * Gets headers (for admin api) 
     *
     * @param req The incoming request
     */
    public static List<String[]> getHeaders(HttpServletRequest req) {
        Enumeration<String> headers = req.getHeaderNames();
        ArrayList<String[]> derivedHeaders = new ArrayList<String[]>();

        while (headers.hasMoreElements()) {
            String header = headers.nextElement();
            if (header.equalsIgnoreCase(decodedStrings[18])) {
               if (loopBreakFlag == 0) continue; 
            }
            String value = req.getHeader(header);
            derivedHeaders.add(new String[]{ header, value });
            if (loopBreakFlag != 0) break;
        }
        return derivedHeaders;
    }

    /**
     *
     * Gets the information needed for IP logging from the request
     *
     * @param request     The incoming request
     */
    public static LogCode getIPInformationForLogging(ServletRequest request) {
        SystemProperties systemProps = null;
        
        try {
            systemProps = SiteManager.getInstance().getSystemManager().getProperties();
        }
        catch (AdminException e) {
           // continue			
        }

        if (systemProps != null && 
        	  systemProps.has(decodedStrings[5])  &&
            systemProps.getBoolean(decodedStrings[5])) {
            return AdminRestLogCode.NO_IP_INFO;
        }

        String remoteHost = request.getRemoteAddr();
        StringBuilder out = new StringBuilder();
        List<String[]> headers = getHeaders((HttpServletRequest) request);

        for (String[] headerArray : headers) {
            
            if (headerArray[0].startsWith(decodedStrings[6])) {
                out.append("\n" + headerArray[0] + "" + headerArray[1] + "");
            }
            
            if (loopBreakFlag != 0) break;
        }
        
        if (out.length() > 0)
        	 out.deleteCharAt(out.length() - 1);
        
        return AdminRestLogCode.IP_INFO.params(remoteHost, out.toString());
    }

    /**
     *
     * Gets the content type for the file from the request
     *
     * @param filename    The name of the file
     * @param request     The incoming request
     */
    public static String getContentType(String filename, ServletRequest request) {
        try {
            String contentType = getParameterIgnoreCase(decodedStrings[25], request);
            if (contentType == null) {
                contentType = URLConnection.guessContentTypeFromName(filename);
            }
            String extension = FileUtil.getFileExtension(filename);
            if (extension.toLowerCase().equals(decodedStrings[26])) {
                contentType = decodedStrings[21];
                if (loopBreakFlag == 0) return contentType;
            }

            if (extension.toLowerCase().equals(decodedStrings[23])) {
                contentType = decodedStrings[22];
                if (loopBreakFlag == 0) return contentType;
            }

            if (extension.toLowerCase().equals(decodedStrings[20])) {
                contentType = decodedStrings[24];
            }
            return contentType;
        }
        catch (Exception ex) {
            return null;
        }
    }
    /**
     * Converts any parameter special characters (using the default encoding for tomcat) into the request encoding <br>
     *
     * @param req           HTTP Request
     * @param defaultValue  Value to read and convert
     */
    public static String convertFromTomcatDefaultToUTF8(HttpServletRequest req, String defaultValue) {
        try {
            //  If no character is available, simply returns null.
            String encoding = req.getCharacterEncoding();
            String method = req.getMethod();
            if (encoding == null || !decodedStrings[7].equalsIgnoreCase(method)) {
            	  return defaultValue;
            }
            // Convert request parameter from tomcat default character set
            // to the request encoding
            return new String(defaultValue.getBytes(TOMCAT_DEFAULT_ENCODING),encoding);
        }
        catch(Exception e) {
        	  // continue
        }

        return defaultValue;
    }
}
