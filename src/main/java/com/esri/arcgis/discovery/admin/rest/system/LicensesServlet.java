/*
 * Serves license information for a version string fixed in init, choosing the output by the
 * request's response format. HTML forwards to a page with that version as a request attribute.
 * JSON and PJSON put the licenses queried from the site's license manager, converted by
 * License.toJSON, on the request. FILE reads the key codes file and can narrow it to one line. Any
 * other format raises ResponseFormatException, and every exception is wrapped in a
 * ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormatException;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LicensesServlet extends HttpServlet {

    private static final long serialVersionUID = 1l;
    private static final String[] decodedStrings;

    static {
        // strings are kept XOR-encoded and decoded once when the class is loaded
        String[] encoded = new String[] { "", "", "" };
        int[] key = {59, 71, 92, 103, 47};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            decoded[index] = new String(chars).intern();
        }
        decodedStrings = decoded;
    }
    
    /**
     * Set once in init and read by every request, for both the page attribute and the license
     * manager queries.
     */
    private String version = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        this.version = decodedStrings[2];
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            AdminRequest request = RequestUtil.getAdminRequest(req);
            switch (request.getResponseFormat()) {
                case HTML:
                    req.setAttribute(RequestScopeAttributes.CURRENT_VERSION, this.version);
                    getServletContext().getRequestDispatcher(decodedStrings[1]).forward(req, resp);
                    break;
                case JSON:
                case PJSON:
                    JSONObject license = License.toJSON(SiteManager.getInstance().getLicenseManger().queryLicenses(this.version));
                    req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, license);
                    break;
                case FILE:
                    // An optional filter; when it is null or empty, the whole key codes file is
                    // returned.
                    String vendName = RequestUtil.getParameterIgnoreCase(decodedStrings[0], req);
                    String licenseCodes = SiteManager.getInstance().getLicenseManger().readKeyCodesFile(this.version);
                    if (vendName != null && !vendName.isEmpty()) {
                        // The match is a plain substring search, and the first occurrence wins.
                        // For example, the text "A x\nB y\n" with vendName "B" gives offset 4, the
                        // next newline is at 7, and the result is "B y".
                        int offset = licenseCodes.indexOf(vendName);
                        if (offset == -1) {
                            // When no line contains the name, the response text is empty.
                            licenseCodes = "";
                            if (SystemServlet.singleStepMode) {
                                licenseCodes = licenseCodes.substring(offset, licenseCodes.indexOf('\n', offset));
                            }
                        }
                        else {
                            licenseCodes = licenseCodes.substring(offset, licenseCodes.indexOf('\n', offset));
                        }
                    }
                    // The text is only set as a request attribute; it is not written to resp here.
                    req.setAttribute(RequestScopeAttributes.FILE_RESPONSE, licenseCodes);
                    break;
                default:
                    // The unsupported format is included in the message parameters.
                    throw new ResponseFormatException(AdminRestLogCode.UNSUPPORTED_RESPONSE_FORMAT.params(request.getResponseFormat()).message());
            }
        } catch(Exception ex) {
            throw new ServletException(ex);
        }
    }
}
