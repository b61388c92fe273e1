// Stand-in for the GIS server platform: a user's privilege carried in a cookie, signed so that it
// can't be forged, and valid until its expiry.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.security.HashUtil;

public class PrivilegeCookie {
  private static final byte[] KEY = HashUtil.randomBytes(32);

  private final String username;
  private final Privilege privilege;
  private final long expires;

  public PrivilegeCookie(String username, Privilege privilege, long expires) {
    this.username = username;
    this.privilege = privilege;
    this.expires = expires;
  }

  public String getUsername() {
    return username;
  }

  public Privilege getPrivilege() {
    return privilege;
  }

  /** "expires:privilege:username", signed. */
  public String toString() {
    return HashUtil.sign(KEY, expires + ":" + privilege + ":" + username);
  }

  /** The cookie a value holds; null if it was not made here, or has expired. */
  public static PrivilegeCookie fromString(String value) {
    String text = HashUtil.unsign(KEY, value);
    if (text == null) {
      return null;
    }
    String[] f = text.split(":", 3);
    PrivilegeCookie c = new PrivilegeCookie(f[2], Privilege.valueOf(f[1]), Long.parseLong(f[0]));
    return c.expires < System.currentTimeMillis() ? null : c;
  }
}
