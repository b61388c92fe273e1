/*
 * Lists the service types allowed by the site's license manager and describes a single type. With
 * no token it lists every license-filtered type as JSON, or forwards to an HTML page. With a token
 * it matches a filtered type name ignoring case and answers with that type plus its
 * license-filtered extension types. A token matching no type is forwarded to a named servlet when
 * it equals one reserved word, and otherwise is passed to the not-found helper; every exception is
 * wrapped in a ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceTypesServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// Strings are kept XOR-encoded and decoded when the class is loaded.
	private static final String[] TEXT = {
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Uses the same position-keyed XOR scheme as other servlets in this package but with its own
	 * five keys; for example, index 7 gives 7 % 5 = 2, so that char is XORed with 81.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 24;
				break;
			case 1:
				key = 66;
				break;
			case 2:
				key = 81;
				break;
			case 3:
				key = 19;
				break;
			default:
				key = 46;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			List<String> tokens = adminRequest.getURITokens();

			if (tokens.size() == 0) {
				// HTML only forwards to a page; the type list is built only for non-HTML formats.
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					String nextPage = TEXT[5];

					getServletContext().getRequestDispatcher(nextPage).forward(request, response);
				} else {
					ServiceTypeInfo[] infos = TypeManager.getTypeManager().getServiceTypeInfos();

					// The license filter runs before listing, so only types it returns appear in
					// the array.
					infos = SiteManager.getInstance().getLicenseManger().filterServiceTypes(infos);

					JSONArray typeArray = new JSONArray();
					ServiceTypeInfo[] allowedInfos;
					int count = (allowedInfos = infos).length;
					for (int i = 0; i < count; i++) {
						ServiceTypeInfo info = allowedInfos[i];
						typeArray.put(info.toJSON());
					}

					JSONObject jsonResponse = new JSONObject();
					jsonResponse.put(TEXT[6], typeArray);

					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
				}

				return;
			}

			// The first remaining token is taken as the requested service type.
			String serviceType = tokens.remove(0);

			ServiceTypeInfo[] infos = TypeManager.getTypeManager().getServiceTypeInfos();

			infos = SiteManager.getInstance().getLicenseManger().filterServiceTypes(infos);
			ServiceTypeInfo[] allowedInfos;
			int count = (allowedInfos = infos).length;
			for (int i = 0; i < count; i++) {
				ServiceTypeInfo info = allowedInfos[i];

				// Matching ignores case, and the token is then replaced by the registered name, so
				// the attribute and later lookups use the registered spelling rather than the
				// client's.
				if (serviceType.equalsIgnoreCase(info.getName())) {
					serviceType = info.getName();
					request.setAttribute(RequestScopeAttributes.SERVICE_TYPE, serviceType);

					serveServiceType(serviceType, request, response);
					return;
				}

			}

			// This reserved token is tested only after no licensed type matched, so a type with
			// the same name takes precedence.
			if (TEXT[4].equalsIgnoreCase(serviceType)) {
				getServletContext().getNamedDispatcher(TEXT[7]).forward(request, response);
			} else {
				AdminMacros.throwResourceNotFoundException(serviceType);
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Looks up the type by its registered name, fetches its extension types (hidden ones only on
	 * request), filters them by license, and stores both as request attributes for every format.
	 * JSON formats then extend the type's own JSON with an extensions array, and other formats
	 * forward to a page.
	 */
	private void serveServiceType(String serviceType, HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		TypeManager typeManager = TypeManager.getTypeManager();

		ServiceTypeInfo serviceTypeInfo = typeManager.getServiceTypeInfo(serviceType);

		
		// listhidden becomes true only when the parameter reads equal to TEXT[2] ignoring case;
		// any exception while reading it leaves it false.
		boolean listhidden = false;
		try {
			if (RequestUtil.getRequiredParameterIgnoreCase(TEXT[1], request).equalsIgnoreCase(TEXT[2]))
				listhidden = true;
		} catch (Exception e) {
			listhidden = false;
		}

		ExtensionTypeInfo[] extnInfos = typeManager.getExtensionTypeInfos(serviceType, listhidden);

		extnInfos = SiteManager.getInstance().getLicenseManger().filterExtensionTypes(extnInfos);

		request.setAttribute(RequestScopeAttributes.SERVICE_TYPE_INFO, serviceTypeInfo);

		request.setAttribute(RequestScopeAttributes.ARRAY_OF_EXTNS, extnInfos);

		switch (adminRequest.getResponseFormat()) {
		case JSON:
		case PJSON:
			// The type's own JSON is the base object, and the extensions array is added to it
			// under the TEXT[0] key.
			JSONObject jsonResponse = serviceTypeInfo.toJSON();

			JSONArray extensionArray = new JSONArray();
			ExtensionTypeInfo[] allowedExtensions;
			int count = (allowedExtensions = extnInfos).length;
			for (int i = 0; i < count; i++) {				
				ExtensionTypeInfo info = allowedExtensions[i];
				extensionArray.put(info.toJSON());
			}

			jsonResponse.put(TEXT[0], extensionArray);

			request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);

			break;
		default:
			// Non-JSON formats forward to the type page, which reads the two attributes set above.
			String nextPage = TEXT[3];

			getServletContext().getRequestDispatcher(nextPage).forward(request, response);
		}
	}
}
