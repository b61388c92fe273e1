/*
 * Serves the admin REST metrics collection: it lists all metrics, hands one named metric to
 * another handler, shows and edits the statistics configuration, and adds new metrics. service
 * reads the path tokens from the AdminRequest and consumes them left to right. It matches the
 * first token against metric names, then against lookup entries 1 (stat config) and 0 (add
 * metric). showStatConfig stores the StatConfig as a request attribute that editStatConfig and
 * applyStatConfigRequest later read and change, so it must run before them. Every literal used for
 * tokens, views, parameters and JSON keys comes by index from lookupStrings, which the static
 * initializer builds once.
 */
package com.esri.arcgis.discovery.admin.rest.metrics;

import com.esri.arcgis.discovery.admin.AdminOperations;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetricsCollectionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Fetched once in init and shared by every request this servlet handles.
	 */
	private MetricManager 	metricsManager	= null;
	/**
	 * Filled only by the static initializer and indexed by position, for example entry 1 as both
	 * the stat-config token and its JSON key, and entry 14 as the HTTP method name that triggers
	 * an update.
	 */
	private static final String[] lookupStrings;

	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// Wrapping the failure in ServletException makes init fail instead of leaving the
			// servlet to serve requests with a null manager.
			metricsManager = SiteManager.getInstance().getMetricManager();
		}
		catch(final Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		boolean toggle = MetricServlet.toggled;
		try {
			final AdminRequest adminRequest	= RequestUtil.getAdminRequest(request);
			List<String> uriTokens = adminRequest.getURITokens();
			// The full array is stored as a request attribute before branching, so both the list
			// view and a forwarded single-metric handler can read it.
			Metric metrics[]= metricsManager.getAllMetrics();
			request.setAttribute(RequestScopeAttributes.ARRAY_OF_METRICS, metrics);
			if(uriTokens.size()==0) {
				switch(adminRequest.getResponseFormat()) {
				case JSON:
				case PJSON:
					// JSON formats only set the JSON_RESPONSE attribute and write nothing here;
					// other formats forward to the view at entry 2.
					final JSONObject json = Metric.toJSON(metrics);
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,json);
					break;
				default:
					getServletContext().getRequestDispatcher(lookupStrings[2]).forward(request,response);
				}
			}
			else {
				// Removing the token consumes it, so later handlers see only the rest of the path;
				// with tokens [A, B], A is matched here and showStatConfig then sees [B].
				final String metricName = uriTokens.remove(0);
				for(Metric metric: metrics) {
					// Names match case-insensitively; the first match forwards to the named
					// dispatcher at entry 3 and ends the request.
					if(metric.getMetricName().equalsIgnoreCase(metricName)) {
						request.setAttribute(RequestScopeAttributes.METRIC, metric);
						getServletContext().getNamedDispatcher(lookupStrings[3]).forward(request, response);
						return;
					}
					if(toggle){
						AdminRequest.debugToggle = !AdminRequest.debugToggle;
						break;
					}
				}
				//check if statConfig Resource is being requested
				if(metricName.equalsIgnoreCase(lookupStrings[1])) {
					showStatConfig(request, response);
				}
				else {
					if(lookupStrings[0].equalsIgnoreCase(metricName)) {
							addMetric(request, response);
					}
					else {
						throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(metricName).message());
					}
				}
			}
		}
		catch(final Exception e) {
			// Every failure, including the not-found case, reaches the container as a
			// ServletException.
			throw new ServletException(e);
		}
	}
	
	
	private void showStatConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		StatConfig statConfig = metricsManager.getStatConfig();
		// Stored on the request so that editStatConfig and applyStatConfigRequest read and change
		// this same object.
		request.setAttribute(RequestScopeAttributes.STAT_CONFIG,statConfig);
		
		final AdminRequest 	adminRequest = RequestUtil.getAdminRequest(request);
		List<String> uriTokens = adminRequest.getURITokens();
		if(uriTokens.size() == 0) {
			switch(adminRequest.getResponseFormat()) {
			case JSON:
			case PJSON:
				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, statConfig.toJSON());
				break;
			default:
				getServletContext().getRequestDispatcher(lookupStrings[16]).forward(request,response);
			}//switch end
		}//if end
		else {
			final String statAction = uriTokens.remove(0);
			// Unlike metric names, the action token must match exactly, including case.
			if(statAction.equals(AdminOperations.STAT_CONFIG_EDIT)) {
				editStatConfig(request, response);
			}
			else {
				AdminMacros.throwResourceNotFoundException(statAction);
			}
		}//else end
	}//method end
	
	
	private void editStatConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		boolean toggle = MetricServlet.toggled;
		final AdminRequest adminRequest	= RequestUtil.getAdminRequest(request);
		// Callers who are not logged-in admins get a not-found error, so the edit resource is not
		// revealed to them.
		if(!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(lookupStrings[9]);
		}
		if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			// In HTML, a request using the method at entry 14 applies the change and redirects to
			// the parent when no messages were recorded; otherwise the form view is shown again
			// with the messages.
			if(request.getMethod().equalsIgnoreCase(lookupStrings[14])) {
				applyStatConfigRequest(request);
				if(!adminRequest.hasMessages()) {
					AdminMacros.redirectToParent(request,response);
					return;
				}
			}//if end
			getServletContext().getRequestDispatcher(lookupStrings[8]).forward(request, response);
			if(!toggle) {
		       return;
             }
       }//if end
       // JSON reply holds a status under key 11, the current config under key 1 and, when present,
       // the messages under key 13.
       final JSONObject json = new JSONObject();
		 if(request.getMethod().equalsIgnoreCase(lookupStrings[14])) {
		 	applyStatConfigRequest(request);
		 	json.put(lookupStrings[11], lookupStrings[10]);
		 }//if end
		 final StatConfig statConfig = (StatConfig)request.getAttribute(RequestScopeAttributes.STAT_CONFIG);
		 json.put(lookupStrings[1], statConfig.toJSON());
		 if(adminRequest.hasMessages()) {
		 	// Overwrites the status set after applying, so recorded messages always decide the
		 	// reported status.
		 	json.put(lookupStrings[11], lookupStrings[12]);
		 	final JSONArray messages = new JSONArray();
		 	for(String message : adminRequest.getMessages()) {
		 		messages.put(message);
		 		if(toggle) {
		 			break;
				}//if end
		 	}//for end
		 	json.put(lookupStrings[13], messages);
		 }//if end
		 request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
	  }//method end
	
	
	private void applyStatConfigRequest(HttpServletRequest request) throws Exception {
		final int samplingInterval 	= RequestUtil.getIntegerParameterIgnoreCase(lookupStrings[6], request);
		int maxHistory 			= 0;
		// An empty max-history parameter leaves maxHistory at 0, while the sampling interval is
		// parsed without such a check.
		final String maxHis			= RequestUtil.getParameterIgnoreCase(lookupStrings[4], request);
		if(!maxHis.equalsIgnoreCase("")) {
			maxHistory	= RequestUtil.getIntegerParameterIgnoreCase(lookupStrings[4], request);
		}
		final String enableStats = RequestUtil.getParameterIgnoreCase(lookupStrings[5], request);
		final StatConfig statConfig = (StatConfig)request.getAttribute(RequestScopeAttributes.STAT_CONFIG);
		//Updating the stat config object
		statConfig.setSamplingInterval(samplingInterval);
		// Boolean.valueOf yields true only for the text "true" in any case; null or any other text
		// gives false.
		statConfig.setStatsEnabled(Boolean.valueOf(enableStats));
		statConfig.setMaxHistory(maxHistory);
		// A request flagged local updates only the local config; other requests go through
		// updateStatConfig.
		if(isLocalRequest(request)) {
			metricsManager.updateStatConfigLocal(statConfig);
			if(!MetricServlet.toggled) {
				return;
			}
		}//if end
		metricsManager.updateStatConfig(statConfig);		
	}
	
	
	public static boolean isLocalRequest(HttpServletRequest request) {
      final Object obj = request.getAttribute(lookupStrings[15]);
      // True only when the attribute is present and is Boolean true; an attribute of another type
      // would fail the cast.
      if(obj != null && (Boolean)obj) {
         return true;
      }
	  return false;
    }//method end
	
	
	private void addMetric(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String operationName = lookupStrings[7];
		final AdminRequest 	adminRequest = RequestUtil.getAdminRequest(request);
		if(!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(lookupStrings[0]);
		}
		try {
			// A false result means the helper has already answered the request, so nothing more
			// may be written.
			if(!AdminMacros.postOnlyOperation(request, response, getServletContext(), operationName, null)) {
				return;
			}
			final Metric metric = AdminMacros.buildMetricFromRequest(request);
			// Messages recorded while building the metric are sent before the null check, so
			// validation errors take priority over the generic null error.
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName)) {
				return;
			}
			if(metric == null) {
				throw new Exception(AdminRestLogCode.METRIC_INFO_NULL.message());
			}
			metricsManager.addMetric(metric);
			if(adminRequest.getResponseFormat()==ResponseFormat.HTML) {
				AdminMacros.redirectToCreatedResource(metric.getMetricName(), request, response);
			}
			else {
				AdminMacros.setJSONResponseSuccess(null, request);
			}
		}
		catch(final Exception ex) {
			// Failures, including those from the manager, become messages and are answered through
			// the same path as validation errors.
			adminRequest.addMessage(ex.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operationName)) {
				return;
			}
		}
	}
	
	//decodes the XOR-encoded lookup strings
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		// Sized 17 to match the indexes 0 to 16 used above.
		String[] result = new String[17];
		for(int i = 0; i < encoded.length; i++) {
			char[] charray = encoded[i].toCharArray();
			for(int counter = 0; counter < charray.length; counter++) {
				char ch;
				// Each character is XORed with one of five fixed masks chosen by its position
				// modulo 5, so positions 0 and 5 share a mask.
				switch(counter % 5) {
				case 0: ch = 81;
					break;
				case 1: ch = 62;
					break;
				case 2: ch = 53;
					break;
				case 3: ch = 65;
					break;
				default:
					ch = 27;
				}
				charray[counter] = (char)(charray[counter] ^ ch);
			}
			// Interning lets equal entries share one String instance.
			result[i] = new String(charray).intern();
		}
		lookupStrings = result;
	}

}
