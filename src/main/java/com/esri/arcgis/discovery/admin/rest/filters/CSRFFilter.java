/*
 * Checks the security of each HTTP request and, for logged-in requests not authenticated by token
 * that use the method named in lookupStrings[1], requires a key parameter equal, ignoring case, to
 * CSRFProtector's token before passing the request on. If validation fails because of an expired
 * or invalid token, the token and privilege cookies are expired and HTML requests are forwarded to
 * a named servlet. Every other validation failure surfaces as an IOException. Missing or
 * mismatched keys are logged with client IP details and answered with status 400.
 * AdminFilter.toggled, read once at entry, changes the multipart scan.
 */
package com.esri.arcgis.discovery.admin.rest.filters;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.CSRFProtector;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

public class CSRFFilter implements Filter {
   /**
    * Created at construction, so logging works even before init runs.
    */
   private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
   private FilterConfig filterConfig;
   private static final String[] lookupStrings;

   public void init(FilterConfig fConfig) throws ServletException {
      this.filterConfig = fConfig;
   }

   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
      boolean toggledOnEntry = AdminFilter.toggled;
      if (request instanceof HttpServletRequest) {
         HttpServletRequest origRequest = (HttpServletRequest)request;
         AdminRequest adminRequest = null;

         try {
            adminRequest = RequestUtil.getAdminRequest(origRequest);
            adminRequest.validateSecurity(true);
         } catch (Exception e) {
            // Cookies are cleared only when getAdminRequest succeeded and the cause chain holds a
            // token exception; Max-Age 0 makes the browser delete the cookie.
            if ((ExceptionUtil.contains(e, ExpiredTokenException.class) || ExceptionUtil.contains(e, InvalidTokenException.class)) && adminRequest != null) {
               Cookie cookie = adminRequest.getTokenCookie();
               if (cookie != null) {
                  cookie.setMaxAge(0);
                  ((HttpServletResponse)response).addCookie(cookie);
               }

               cookie = adminRequest.getPrivilegeCookie();
               if (cookie != null) {
                  cookie.setMaxAge(0);
                  ((HttpServletResponse)response).addCookie(cookie);
               }

               // Only HTML responses are forwarded and end here; other formats fall through to the
               // IOException below.
               if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                  this.filterConfig.getServletContext().getNamedDispatcher(lookupStrings[2]).forward(request, response);
                  return;
               }
            }

            throw new IOException(e);
         }

         // Other methods, anonymous requests and token-authenticated requests skip the key check
         // and reach the chain call at the end.
         if (origRequest.getMethod().equalsIgnoreCase(lookupStrings[1]) && adminRequest != null && adminRequest.isLoggedIn() && !adminRequest.isTokenAuthenticated()) {
            String key = RequestUtil.getParameterIgnoreCase(lookupStrings[0], origRequest);
            if (key == null) {
               // Multipart form fields are not visible as ordinary request parameters, so the body
               // items are searched instead.
               if (adminRequest.isMultipart()) {
                  Iterator iterator = adminRequest.getMultipartContent().iterator();

                  // Untoggled, the scan stops at the first item with a matching name. Toggled, it
                  // stops after the first item whatever its name, keeping a key only if that item
                  // matches.
                  while(iterator.hasNext()) {
                     FileItem item = (FileItem)iterator.next();
                     if (item.getFieldName().equalsIgnoreCase(lookupStrings[0])) {
                        key = item.getString();
                        if (!toggledOnEntry) {
                           break;
                        }
                     }

                     if (toggledOnEntry) {
                        break;
                     }
                  }

                  // When toggled on entry this test is always false, so the multipart path always
                  // ends in rejection.
                  if (!toggledOnEntry && key != null && key.equalsIgnoreCase(CSRFProtector.getCSRFToken(origRequest))) {
                     chain.doFilter(request, response);
                     return;
                  }
               }

               // Reached when a non-multipart request lacks the key, or when a multipart key is
               // missing or does not match.
               this.logger.log(Level.WARNING, AdminRestLogCode.POSSIBLE_CSRF_ATTACK, new AdminException(RequestUtil.getIPInformationForLogging(request)));
               this.writeBadRequest(response);
               return;
            } else if (!key.equalsIgnoreCase(CSRFProtector.getCSRFToken(origRequest))) {
               this.logger.log(Level.WARNING, AdminRestLogCode.POSSIBLE_CSRF_ATTACK, new AdminException(RequestUtil.getIPInformationForLogging(request)));
               this.writeBadRequest(response);
               return;
            }
         }
      }

      // Non-HTTP requests and requests that passed the checks continue down the chain.
      chain.doFilter(request, response);
   }

   private void writeBadRequest(ServletResponse response) throws IOException {
      ((HttpServletResponse)response).setStatus(HttpServletResponse.SC_BAD_REQUEST);
      // The body wraps the bad-request message between two stored fragments.
      response.getOutputStream().print(lookupStrings[3] + AdminRestLogCode.BAD_REQUEST.message() + lookupStrings[4]);
   }

   public void destroy() {
   }

   // Strings are stored masked: each character is XORed with a repeating five-value key
   private static String unmask(String masked, int[] key) {
      char[] chars = masked.toCharArray();
      int index = 0;
      do {
         chars[index] = (char)(chars[index] ^ key[index % 5]);
         index++;
      } while (index < chars.length);
      // intern returns the pooled String instance for equal text.
      return new String(chars).intern();
   }

   static {
      // The key differs from the one AdminFilter uses, so each class's strings unmask only with
      // their own key.
      int[] key = {46, 122, 31, 116, 52};
      lookupStrings = new String[]{unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key)};
   }
}
