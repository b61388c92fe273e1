package com.esri.arcgis.discovery.admin.rest.util;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Guards form posts against cross-site request forgery with a random token held per session.
 */
public class CSRFProtector {

    private static final String TOKEN_PARAM = "csrfToken";
    private static final String TOKEN_ATTR = CSRFProtector.class.getName() + ".token";
    private static final SecureRandom random = new SecureRandom();

    /**
     * The token of the request's session, made on first use.
     */
    public static String getCSRFToken(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        String token = (String) session.getAttribute(TOKEN_ATTR);
        if (token == null) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            token = HexFormat.of().formatHex(bytes);
            session.setAttribute(TOKEN_ATTR, token);
        }
        return token;
    }

    /**
     * A hidden form field that carries the session's token.
     */
    public static String generateCSRFFormTag(HttpServletRequest request) {
        return "<input type=\"hidden\" name=\"" + TOKEN_PARAM + "\" value=\"" + getCSRFToken(request) + "\"/>";
    }
}
