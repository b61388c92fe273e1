/*
 * Serves the admin REST resource for a single metric that is already in request scope, choosing
 * the action from the next URI token. With no token left, it either forwards to an HTML page or
 * stores the metric's JSON for the response. Otherwise the token selects update, delete or report,
 * and any other token is reported as a missing resource. Update and delete need a logged-in admin
 * and a POST, then call the MetricManager obtained in init. Report builds a Filter from a
 * parameter and renders a MetricReport as JSON, CSV or an HTML page. Paths, tokens and header text
 * are read by index from stringTable, which the static initializer fills.
 */
package com.esri.arcgis.discovery.admin.rest.metrics;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.metric.MetricReport;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.Filter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetricServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /**
     * Set once in init and shared by every request thread, so the handlers assume init has already
     * run.
     */
    private MetricManager metricManager = null;
    /**
     * Name of the request parameter, matched without regard to case, that carries the report's
     * filter query.
     */
    public static final String FILTER_ATTR = ""; //$NON-NLS-1$

	@Override
    public void init(ServletConfig config) throws ServletException {
      super.init(config);
      try {
        // Wrapping a failure in ServletException makes the container refuse to put this servlet
        // into service.
        metricManager = SiteManager.getInstance().getMetricManager();
      } catch (Exception e) {
        throw new ServletException(e);
      }
    }
    
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// The flag is captured on entry so that the toggle at the end flips relative to the entry
    	// value.
    	boolean toggledOnEntry = toggled;
      try {        
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        Metric metric = (Metric)(request.getAttribute(RequestScopeAttributes.METRIC));
        request.setAttribute(RequestScopeAttributes.METRIC, metric);
        
        List<String> requestURITokens = adminRequest.getURITokens();
        String nextToken;
        // No remaining token means the request targets the metric itself. HTML forwards to the
        // page at stringTable[11], and other formats leave the JSON in request scope for later
        // rendering.
        if (requestURITokens.size() == 0) {
          if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            getServletContext().getRequestDispatcher(stringTable[11]).forward(request, response);
          } else {
            JSONObject json = Metric.toJSON(metric);
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
          }
          return;
        }

        // The first token is removed from the list, then compared without case against entries 13,
        // 10 and 12 for update, delete and report.
        nextToken = requestURITokens.remove(0);
        if (stringTable[13].equalsIgnoreCase(nextToken)) {
          handleUpdate(request, response);
          return;
        }

        if (stringTable[10].equalsIgnoreCase(nextToken)) {
          handleDelete(request, response);
          return;
        }

        if (stringTable[12].equalsIgnoreCase(nextToken)) {
          handleReport(request, response);
          return;
        }
        AdminMacros.throwResourceNotFoundException(nextToken);
      } catch (Exception e) {
        // Every failure, including the not-found exception, leaves this method as a
        // ServletException that wraps it.
        throw new ServletException(e);
      }
      
      // This is reached only when no branch returned and nothing was thrown. If the debug switch
      // is on, toggled is then set to the opposite of its entry value.
      if ((AdminRequest.debugToggle)) {
        toggled = !toggledOnEntry;
      }
    }

    private void handleDelete(HttpServletRequest request, HttpServletResponse response) throws Exception {
      String operationName = stringTable[14];
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      // A caller who is not a logged-in admin gets the same not-found error as an unknown token.
      if (!adminRequest.isLoggedInAdmin()) {
        AdminMacros.throwResourceNotFoundException(stringTable[10]);
      }

      Metric metric = RequestUtil.getMetric(request);

      // A false result ends the method without deleting. The metric lookup runs first, so its
      // errors surface even for non-POST calls.
      if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, null)) {
        return;
      }

      try {
        metricManager.deleteMetric(metric.getMetricName());
      } catch (AdminException e) {
        // A manager error becomes a message. If the helper reports that it sent the messages, the
        // method stops; otherwise it falls through to the success path.
        adminRequest.addMessage(e.getMessage());
        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName)) {
          return;
        }
      }

      // After a delete, HTML clients are sent two levels up, whereas an update sends them one
      // level up.
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
        AdminMacros.redirectToGrandParent(request, response);
      } else {
        AdminMacros.setJSONResponseSuccess(null, request);
      }
    	
    }
    
    private void handleUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {
      String operationName = stringTable[15];
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      if (!adminRequest.isLoggedInAdmin()) {
        AdminMacros.throwResourceNotFoundException(stringTable[13]);
      }

      Metric metric = RequestUtil.getMetric(request);

      if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, null)) {
        return;
      }

      try {
        // The replacement metric is built from request parameters. An AdminException from either
        // the build or the update takes the message path below.
        Metric newMetric = AdminMacros.buildMetricFromRequest(request);
        metricManager.updateMetric(metric, newMetric);
      } catch (AdminException e) {
        adminRequest.addMessage(e.getMessage());
        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName)) {
          return;
        }
      }

      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
        AdminMacros.redirectToParent(request, response);
      } else {
        AdminMacros.setJSONResponseSuccess(null, request);
      }
    	
    }
    
    private void handleReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    	Metric metric = RequestUtil.getMetric(request);

      // A request with no parameters at all opens the report form. JSON, PJSON and CSV get the
      // message at stringTable[2] instead of data, while other formats get the form along with the
      // machine names.
      if (!request.getParameterNames().hasMoreElements()) {
        switch (adminRequest.getResponseFormat()) {
          case JSON:
          case PJSON:
          case CSV: {
            adminRequest.addMessage(stringTable[2]);
            AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null);
            return;
          }
          default: {
            List<String> machineNames = AdminMacros.listMachineNames(request);
            request.setAttribute(RequestScopeAttributes.ARRAY_OF_MACHINES, machineNames.toArray(new String[0]));
            getServletContext().getRequestDispatcher(stringTable[4]).forward(request, response);
            return;
          }
        }
      }

      String queryString = RequestUtil.getParameterIgnoreCase(FILTER_ATTR, request);
      // The text is encoded to bytes with the charset named by stringTable[9], then decoded with
      // the one named by stringTable[8]. An unknown charset name throws
      // UnsupportedEncodingException.
      queryString = new String(queryString.getBytes(stringTable[9]), stringTable[8]);
      Filter filter = new Filter(queryString);

      MetricReport report = metricManager.getMetricReport(metric, filter);

      switch (adminRequest.getResponseFormat()) {
        case JSON:
        case PJSON: {
          JSONObject json = new JSONObject();
          json.put(stringTable[5], report.toJSON());
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
          break;
        }
        case CSV:  {
          String csv = report.toCSV();
          // The header value is stringTable[6], then the metric name, then stringTable[3]. The CSV
          // text goes to request scope together with its content type.
          response.addHeader(stringTable[7], stringTable[6]
          + metric.getMetricName() + stringTable[3]);
          request.setAttribute(RequestScopeAttributes.FILE_RESPONSE_CONTENT_TYPE, stringTable[1]);
          request.setAttribute(RequestScopeAttributes.FILE_RESPONSE, csv);
          break;
        }
        default: {
          request.setAttribute(RequestScopeAttributes.METRIC_FILTER, filter);
          request.setAttribute(RequestScopeAttributes.METRIC_DATA, report);
          // The page at stringTable[0] receives both the filter and the report.
          getServletContext().getRequestDispatcher(stringTable[0]).forward(request, response);
          break;
        }
      }

    }
    
    /**
     * A public static flag shared by every instance and request thread, and flipped by service
     * while the debug switch is on.
     */
    public static boolean toggled = false;
	/**
	 * Holds sixteen entries, filled once when the class is initialized and before any handler
	 * reads them.
	 */
	private static final String[] stringTable;
	// Decodes the XOR-obfuscated string table.
	static {
		String[] decodedStrings = new String[16];
		int decodedCount = 0;
		// The labeled loop walks decodedCount upward from 0. At 16 the default case breaks out, so
		// exactly sixteen strings are stored.
		l: while (true) {
			String rawEncoded;
			switch (decodedCount) {
			case 0:
				rawEncoded = "";
				break;
			case 1:
				rawEncoded = "";
				break;
			case 2:
				rawEncoded = "";
				break;
			case 3:
				rawEncoded = "";
				break;
			case 4:
				rawEncoded = "";
				break;
			case 5:
				rawEncoded = "";
				break;
			case 6:
				rawEncoded = "";
				break;
			case 7:
				rawEncoded = "";
				break;
			case 8:
				rawEncoded = "";
				break;
			case 9:
				rawEncoded = "";
				break;
			case 10:
				rawEncoded = "";
				break;
			case 11:
				rawEncoded = "";
				break;
			case 12:
				rawEncoded = "";
				break;
			case 13:
				rawEncoded = "";
				break;
			case 14:
				rawEncoded = "";
				break;
			case 15:
				rawEncoded = "";
				break;
			default:
				break l;
			}
			char[] chars = rawEncoded.toCharArray();
			for (int c = 0; c < chars.length; c++) {
				// Each char is XORed with one of five fixed key chars, chosen by its position
				// modulo 5. For example, position 7 gives 7 % 5 = 2 and uses 'R'.
				char xorredChar = (char) (chars[c] ^ (c % 5 == 0 ? '\036'
						: (c % 5 == 1 ? '@'
								: (c % 5 == 2 ? 'R'
										: (c % 5 == 3 ? 'F' : 'd')))));
				chars[c] = xorredChar;
			}
			// Interning makes equal entries share one String instance.
			decodedStrings[decodedCount++] = new String(chars).intern();
		}
		stringTable = decodedStrings;
	}
}
