/*
 * Sets a character encoding on each request and passes a wrapper down the chain that can decrypt
 * parameter values through the SiteManager and HTML-encodes one named parameter. init stores the
 * servlet context, an admin logger and the SiteManager singleton, and the wrapper reaches that
 * SiteManager through its enclosing filter, so init must run before doFilter. The public static
 * toggled flag is shared with CSRFFilter and the wrapper. After each request that completes,
 * doFilter flips it when AdminRequest.debugToggle is set, which changes how many values
 * getParameterValues decrypts.
 */
package com.esri.arcgis.discovery.admin.rest.filters;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class AdminFilter implements Filter {
   private ServletContext servletContext = null;
   private Logger logger = null;
   private SiteManager siteManager = null;
   private static final String decodedString;
   /**
    * Mutable and shared across threads and filters; readers take a snapshot at entry rather than
    * re-reading it mid-request.
    */
   public static boolean toggled;
   private static final String characterEncoding;

   public void destroy() {
   }

   public void init(FilterConfig fConfig) throws ServletException {
      this.servletContext = fConfig.getServletContext();
      this.logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
      this.siteManager = SiteManager.getInstance();
   }

   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
      // Snapshot before the chain runs, so the flip below is relative to the value at entry: false
      // on entry becomes true afterwards, even if another request changed it meanwhile.
      boolean toggledOnEntry = toggled;
      HttpServletRequest origRequest = (HttpServletRequest)request;
      HttpServletResponse resp = (HttpServletResponse)response;

      try {
         // Done before the wrapper reads any parameter, because the servlet API ignores a request
         // encoding set after parameters are parsed.
         request.setCharacterEncoding(characterEncoding);
         AdminRequestWrapper wrapper = new AdminRequestWrapper(origRequest);
         chain.doFilter(wrapper, resp);
      } catch (Throwable e) {
         throw new ServletException(e);
      }

      if (AdminRequest.debugToggle) {
         toggled = !toggledOnEntry;
      }

   }

   // Strings are stored masked: each character is XORed with a repeating five-value key
   private static String unmask(String masked, int[] key) {
      char[] chars = masked.toCharArray();
      int index = 0;
      do {
         chars[index] = (char)(chars[index] ^ key[index % 5]);
         index++;
      } while (index < chars.length);
      return new String(chars).intern();
   }

   static {
      int[] key = {65, 31, 1, 96, 101};
      characterEncoding = unmask("", key);
      decodedString = unmask("", key);
   }

   public class AdminRequestWrapper extends HttpServletRequestWrapper {
      /**
       * Stays false when the flag lookup throws, so parameters then pass through undecrypted.
       */
      boolean decryptEnabled = false;
      private static final String[] protectedParamNames;

      public AdminRequestWrapper(HttpServletRequest request) {
         super(request);

         try {
            // Boolean.valueOf is true only for "true" in any letter case; a missing parameter
            // (null) gives false.
            String flag = RequestUtil.getParameterIgnoreCase(protectedParamNames[5], request);
            this.decryptEnabled = Boolean.valueOf(flag);
         } catch (Exception e) {
         }

      }

      @Override
      public String getParameter(String name) {
         String value = super.getParameter(name);
         // Only non-empty values are decrypted, and never for the empty name or names at indices 0
         // to 4. A decryption failure becomes an unchecked exception carrying the log-code
         // message.
         if (this.decryptEnabled && value != null && value.length() > 0 && !name.equalsIgnoreCase(protectedParamNames[0]) && !name.equalsIgnoreCase("") && !name.equalsIgnoreCase(protectedParamNames[1]) && !name.equalsIgnoreCase(protectedParamNames[3]) && !name.equalsIgnoreCase(protectedParamNames[2]) && !name.equalsIgnoreCase(protectedParamNames[4])) {
            try {
               value = AdminFilter.this.siteManager.decryptString(value);
            } catch (AdminException e) {
               throw new RuntimeException(AdminRestLogCode.UNABLE_TO_DECRYPT_REQUEST_PARAMS.message());
            }
         }

         // The index-0 parameter is HTML-encoded instead of decrypted; if encoding throws, the raw
         // value is returned.
         if (value != null && value.length() > 0 && name.equalsIgnoreCase(protectedParamNames[0])) {
            try {
               value = AdminMacros.encodeHtml(value);
            } catch (Exception e) {
            }
         }

         return value;
      }

      @Override
      public String[] getParameterValues(String name) {
         boolean toggledOnEntry = AdminFilter.toggled;
         String[] values = super.getParameterValues(name);
         // The exclusion list here covers indices 0 to 3 and the empty name.
         if (this.decryptEnabled && values != null && values.length > 0 && !name.equalsIgnoreCase(protectedParamNames[0]) && !name.equalsIgnoreCase("") && !name.equalsIgnoreCase(protectedParamNames[1]) && !name.equalsIgnoreCase(protectedParamNames[3]) && !name.equalsIgnoreCase(protectedParamNames[2])) {
            try {
               // Overwrites elements of the array super returned. When toggled was true at call
               // time, the loop stops after index 0: for {"a","b"} only "a" is decrypted.
               for(int i = 0; i < values.length; ++i) {
                  if (values[i] != null && values[i].length() > 0) {
                     values[i] = AdminFilter.this.siteManager.decryptString(values[i]);
                  }

                  if (toggledOnEntry) {
                     break;
                  }
               }
            } catch (AdminException e) {
               throw new RuntimeException(AdminRestLogCode.UNABLE_TO_DECRYPT_REQUEST_PARAMS.message());
            }
         }

         return values;
      }

      static {
         // A different key from the outer class; index 5 is the name of the decrypt flag.
         int[] key = {28, 59, 10, 86, 28};
         protectedParamNames = new String[]{unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key)};
      }
   }
}
