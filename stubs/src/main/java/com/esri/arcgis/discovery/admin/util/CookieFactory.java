// Stand-in for the GIS server platform: makes the cookies of the admin web app.
package com.esri.arcgis.discovery.admin.util;

import javax.servlet.http.Cookie;

public final class CookieFactory {

  /** An HTTP-only cookie that lasts maxAge seconds. */
  public static Cookie createNewCookie(String name, String value, int maxAge) {
    Cookie c = new Cookie(name, value);
    c.setHttpOnly(true);
    c.setMaxAge(maxAge);
    return c;
  }

  /** An HTTP-only cookie for the browser session, sent over HTTPS only if secure. */
  public static Cookie createNewCookie(String name, String value, boolean secure) {
    Cookie c = new Cookie(name, value);
    c.setHttpOnly(true);
    c.setSecure(secure);
    return c;
  }
}
