/*
 * Turns any failure thrown further down the filter chain into an error response. init must run
 * first, because it sets the servlet context and logger that doFilter uses. When the chain throws,
 * doFilter gets a response format from resolveResponseFormat. For JSON, PJSON or HTML it writes a
 * JSON body built by buildErrorJson straight to the response. For any other format it stores the
 * exception and a status code as request attributes and forwards to an error page. Both paths read
 * AdminFilter.toggled once on entry, and when it is set every mapped status becomes 500.
 */
package com.esri.arcgis.discovery.admin.rest.filters;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.TokenNotFoundException;
import com.esri.arcgis.discovery.admin.security.UnsupportedFormatException;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ErrorFilter implements Filter 
{
  private ServletContext servletContext = null;
  private Logger logger = null;

  public void destroy() {}

  public void init(FilterConfig fConfig) throws ServletException
  {
    // The context is kept because the fallback path in doFilter needs it to get a
    // RequestDispatcher for the error page.
    this.servletContext = fConfig.getServletContext();
    String logHomePath   = PathFinder.getDefaultLogHomeDir();
    String logConfigPath = PathFinder.getEtcDir(false);
    String logStatsPath  = PathFinder.getDefaultStatsDir();
    this.logger = LoggerFactory.getAdminLogger(logHomePath, logConfigPath, logStatsPath);
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
	// The static flag is read once, so every status decision in this call uses the same value even
	// if another request changes AdminFilter.toggled meanwhile.
	boolean toggledOnEntry = AdminFilter.toggled;
	HttpServletRequest  httpRequest  = (HttpServletRequest)request;
    HttpServletResponse httpResponse = (HttpServletResponse)response;
    try
    {
      // Catching Throwable means Errors as well as exceptions from later filters or the servlet
      // reach the handling below.
      chain.doFilter(httpRequest, httpResponse);
    }
    catch (Throwable t)
    {
      this.logger.debug(t.getLocalizedMessage());
      boolean debugMode = false;
      String responseFormat = resolveResponseFormat(httpRequest);
      ResponseFormat responseType;
      try
      {
        // valueOf throws for any name that no ResponseFormat constant matches. That case is caught
        // below and answered with 400 and the stripped exception text, so a bad format never
        // reaches the switch.
        responseType = ResponseFormat.valueOf(StringUtil.normalize(responseFormat, StringUtil.UPPER));
      } 
      catch (Exception e) 
      {
        httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, ExceptionUtil.stripExceptionString(t));
        return;
      } 
      //send error message based on the response format
      switch(responseType)
      {
        case JSON:
        case PJSON:
        case HTML:
         {
          // HTML is grouped with the JSON formats, so an HTML request also gets a JSON error body
          // here rather than the error page.
          JSONObject errorJson = buildErrorJson(t, debugMode);
          String message = null;
          if (responseType == ResponseFormat.PJSON) {
            // PJSON gets the same JSON indented by two spaces, while JSON and HTML get the compact
            // form.
            message = errorJson.toString(2); //a pretty json string
          } else {
            message = errorJson.toString(); 
          }   
          if ((responseType == ResponseFormat.JSON) || (responseType == ResponseFormat.PJSON)) { 
            // Only JSON and PJSON look for this parameter, and its value is HTML-encoded first. A
            // non-empty value is placed before the message and a fixed suffix is appended after
            // it.
            String callback = AdminMacros.encodeHtml(RequestUtil.getParameterIgnoreCase(lookupStrings[6], request));
            if ((callback != null) && (callback.length() > 0)) {
              message = callback + "" + message + lookupStrings[9];
            }
          }         
          response.setContentType(lookupStrings[7]);
          response.setCharacterEncoding(lookupStrings[10]);
          Writer writer = response.getWriter();
          // The writer is closed in finally whether or not the write succeeds, and a failed write
          // is rethrown as a ServletException.
          try {
            writer.write(message);
          } catch (Exception ex) {
            throw new ServletException(ex);
          } finally {
            writer.close();
          } 
          break;
         }
        default:
        {
          System.out.println(t.getMessage()); 
          // Set the error
          request.setAttribute(RequestScopeAttributes.EXCEPTION, t);
           
          // Set the http status code
          if (ExceptionUtil.contains(t, ResourceNotFoundException.class)) {
              request.setAttribute(RequestScopeAttributes.ERROR_CODE, HttpServletResponse.SC_NOT_FOUND);
              if(toggledOnEntry)
              	request.setAttribute(RequestScopeAttributes.ERROR_CODE, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          } else if (ExceptionUtil.contains(t, InvalidTokenException.class)) {
              request.setAttribute(RequestScopeAttributes.ERROR_CODE, 498);
              if(toggledOnEntry)
              	request.setAttribute(RequestScopeAttributes.ERROR_CODE, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          } else if (ExceptionUtil.contains(t, TokenNotFoundException.class)) {
              request.setAttribute(RequestScopeAttributes.ERROR_CODE, 499);
              if(toggledOnEntry)
              	request.setAttribute(RequestScopeAttributes.ERROR_CODE, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          } else if (ExceptionUtil.contains(t, UnsupportedFormatException.class)) {
              request.setAttribute(RequestScopeAttributes.ERROR_CODE, HttpServletResponse.SC_BAD_REQUEST);
              if(toggledOnEntry)
              	request.setAttribute(RequestScopeAttributes.ERROR_CODE, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          } else {
              request.setAttribute(RequestScopeAttributes.ERROR_CODE, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          } 
          // Show error page
          RequestDispatcher dispatcher = this.servletContext.getRequestDispatcher(lookupStrings[8]);
            dispatcher.forward(httpRequest, httpResponse);
        }   
      }      
    }
  }
  
  /**
   * Tries three sources in turn: the format already parsed into the request's AdminRequest, then a
   * request parameter looked up by name ignoring case, then a matching field among the multipart
   * form items. If none gives a value, it returns the default entry lookupStrings[5].
   */
  private String resolveResponseFormat(HttpServletRequest request) 
  {
	boolean toggledOnEntry = AdminFilter.toggled;
	try
    {
      return RequestUtil.getAdminRequest(request).getResponseFormat().toString();
    }
    catch (Exception e)
    {
      // This fallback runs only when getting the AdminRequest or its format threw.
      String format = RequestUtil.getParameterIgnoreCase("", request); 
      if (format == null) {
        // Form fields of a multipart body are not ordinary parameters, so the uploaded items are
        // searched when the parameter lookup gives null.
        if (ServletFileUpload.isMultipartContent(request)) { 
          try
          {
            List files = RequestUtil.getFilesFromRequest(request);
            for (Iterator it = files.iterator(); it.hasNext(); ) {
              FileItem fileItem = (FileItem)it.next();
              if (fileItem.getFieldName().equalsIgnoreCase(""))
              {
                // The matching item's content is returned as the format name, and doFilter still
                // validates it with valueOf.
                return fileItem.getString();
              }
              // With the toggle set, the loop stops after the first item, so only that item's
              // field name is compared.
              if (toggledOnEntry)
                break;
            }
          }
          catch (Exception ex) {}
        } 
      }        
    }
    return lookupStrings[5];
  }
  
  /**
   * Builds the JSON error object. It holds a fixed entry, a one-element details array and a status
   * code chosen from the exception.
   */
  private JSONObject buildErrorJson(Throwable t, boolean debugMode)
  {
	boolean toggledOnEntry = AdminFilter.toggled;
    JSONObject errorJSON = new JSONObject();
    errorJSON.put(lookupStrings[2], lookupStrings[3]);
    JSONArray details = new JSONArray();
    String errorMessage = t.getMessage();
    // A null message is treated as empty text, so lastIndexOf below just returns -1 instead of
    // failing.
    StringBuilder messages = new StringBuilder(errorMessage == null ? "" : errorMessage);
    int idx = messages.lastIndexOf(lookupStrings[4]);
    String detail = null;
    if (idx != -1) {
      // The detail starts five characters after the last match of the marker. For example, a match
      // at index 10 gives the trimmed text from index 15 to the end. With no match, detail stays
      // null and the array holds a single null.
      detail = messages.substring(idx + 5).trim();
    }
    details.put(detail);
    errorJSON.put(lookupStrings[1], details);
    // ResourceNotFoundException maps to 404 and InvalidTokenException to 498. Any other
    // AdminException supplies its own getHttpErrorCode, and everything else gets 500. The toggle
    // forces 500 on each matched branch.
    if (ExceptionUtil.contains(t, ResourceNotFoundException.class))
    {
      errorJSON.put(lookupStrings[0], HttpServletResponse.SC_NOT_FOUND);
      if(toggledOnEntry)
    	  errorJSON.put(lookupStrings[0], HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } 
    else if (ExceptionUtil.contains(t, InvalidTokenException.class))
    {
      errorJSON.put(lookupStrings[0], 498);
      if(toggledOnEntry)
    	  errorJSON.put(lookupStrings[0], HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } 
    else if (ExceptionUtil.contains(t, AdminException.class))
    {
      // The contained AdminException is fetched so its own HTTP code can be used, not the outer
      // throwable's.
      AdminException ex = (AdminException)ExceptionUtil.getContained(t, AdminException.class);
      errorJSON.put(lookupStrings[0], ex.getHttpErrorCode());
      if(toggledOnEntry)
    	  errorJSON.put(lookupStrings[0], HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } 
    else
    {
      errorJSON.put(lookupStrings[0], HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }  
    return errorJSON;
  }
  
  /**
   * Filled once by the static block below and indexed by position throughout the class, so the
   * entry order must not change.
   */
  private static final String[] lookupStrings;
  static {
    String[] encodedStrings = { "", "", "", "", "", "", "", "", "", "", "" };
    String[] stringArray = new String[encodedStrings.length];
    for (int stringArrayIndex = 0; stringArrayIndex < encodedStrings.length; stringArrayIndex++) {
      char[] encodedChars = encodedStrings[stringArrayIndex].toCharArray();
      int decodeIndex = 0;
      // each character is XORed with a key chosen by its position
      do {
        char decodedChar = encodedChars[decodeIndex];
        // The key cycles every five characters, so positions 0, 5 and 10 share one key.
        switch (decodeIndex % 5) {
          case 0:  decodedChar = (char)(decodedChar ^ 0x17); break;
          case 1:  decodedChar = (char)(decodedChar ^ 0x6F); break;
          case 2:  decodedChar = (char)(decodedChar ^ 0x23); break;
          case 3:  decodedChar = (char)(decodedChar ^ 0x28); break;
          default:  decodedChar = (char)(decodedChar ^ 0x51);
        }
        encodedChars[decodeIndex] = decodedChar;
        decodeIndex++;
      } while (decodeIndex < encodedChars.length);
      // Interning lets equal decoded strings share one instance.
      stringArray[stringArrayIndex] = new String(encodedChars).intern();
    }
    lookupStrings = stringArray;
  }
}
