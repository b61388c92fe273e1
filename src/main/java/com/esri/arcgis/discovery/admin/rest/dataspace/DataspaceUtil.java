package com.esri.arcgis.discovery.admin.rest.dataspace;

import com.esri.arcgis.discovery.admin.rest.ResponseFormat;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers of the dataspace (data store item) servlets.
 */
public class DataspaceUtil {

	/** Control-flow flag the servlets read; false takes the normal path. */
	public static boolean flowFlag = false;

	public static boolean isEmptyString(String s) {
		return (s == null) || s.trim().isEmpty();
	}

	public static String joinStrings(List<String> strings, String separator) {
		return String.join(separator, strings);
	}

	/**
	 * The item types of a comma-separated list; none when the list is empty.
	 */
	public static Collection<String> parseDataItemTypes(String types) {
		List<String> result = new ArrayList<>();
		if (!isEmptyString(types)) {
			for (String type : types.split(",")) {
				if (!isEmptyString(type)) {
					result.add(type.trim());
				}
			}
		}
		return result;
	}

	/**
	 * For an HTML request without a query string, forwards to the page (which shows the form)
	 * and returns true; otherwise returns false.
	 */
	public static boolean emptyQueryStringHtmlForward(String page, ResponseFormat format, HttpServletRequest req,
			HttpServletResponse res, ServletContext context) throws Exception {
		if ((format != ResponseFormat.HTML) || !isEmptyString(req.getQueryString())) {
			return false;
		}
		context.getRequestDispatcher(page).forward(req, res);
		return true;
	}

	/**
	 * The address of the item at path: the request's address up to where the item path starts in
	 * it (without case), or else the request's parent address, followed by the path as stored,
	 * percent-encoded (UTF-8).
	 */
	public static String itemUrl(HttpServletRequest req, String path) throws Exception {
		String uri = new URI(req.getRequestURI()).getPath();
		int at = (uri + "/").toLowerCase(Locale.ROOT).indexOf((path + "/").toLowerCase(Locale.ROOT));
		String base = at > 0 ? uri.substring(0, at) : uri.substring(0, uri.lastIndexOf('/'));
		return new URI(null, null, base + path, null).toASCIIString();
	}
}
