/*
 * Lists all asynchronous jobs, or hands a single job on to a named servlet. With no URI tokens,
 * HTML requests get the job collection as a request attribute and are forwarded to a view path,
 * while other formats get a JSON object holding the jobs as a list. With a token, that token is
 * removed and stored under ASYNC_JOB_ID, the attribute AsyncJobServlet reads, and the request is
 * forwarded through a named dispatcher.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet provides access to the list of asynchronous jobs
 */
public class AsyncJobsServlet extends HttpServlet {
	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned in init; a lookup failure there fails servlet initialization.
	 */
	private SiteManager siteManager = null;

	private static final String[] strings;

	// Decodes the XOR-encoded string table
	static {
		String[] encoded = new String[] { "", "", "" };
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			// Each character is XORed with one of five keys chosen by its index modulo 5, so the
			// keys repeat every five characters.
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 120;
						break;
					case 1:
						key = 69;
						break;
					case 2:
						key = 73;
						break;
					case 3:
						key = 7;
						break;
					default:
						key = 11;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			strings[n] = new String(chars).intern();
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			siteManager = SiteManager.getInstance();
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	protected void service(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, java.io.IOException {
		try {
			AdminRequest adminRequest = RequestUtil
					.getAdminRequest(request);

			List uriTokens = adminRequest.getURITokens();
			if (uriTokens.size() == 0) {
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					request.setAttribute(RequestScopeAttributes.ASYNC_JOBS, SiteManager
							.getInstance().getAsyncJobsManager().getAllAsyncJobs());

					RequestDispatcher dispatcher = getServletContext()
							.getRequestDispatcher(strings[0]);
					dispatcher.forward(request, response);
				} else {
					JSONObject json = new JSONObject();
					// The job array from the manager is wrapped by Arrays.asList so it can be
					// stored under a JSON key as a list.
					json.put(strings[2], Arrays.asList(SiteManager
							.getInstance().getAsyncJobsManager()
							.getAllAsyncJobs()));
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,json);
				}
			} else {
				// Only the first token is consumed. Any later tokens stay on the list for the
				// forwarded servlet to route, as AsyncJobServlet does with its cancel token.
				String uriToken = (String) uriTokens.remove(0);
				request.setAttribute(RequestScopeAttributes.ASYNC_JOB_ID,uriToken);
				getServletContext().getNamedDispatcher(strings[1])
						.forward(request, response);
			}
		} catch (Exception ex) {
			// Any failure, including one from the forwarded servlet, is rethrown wrapped in a
			// ServletException.
			throw new ServletException(ex);
		}
	}
}
