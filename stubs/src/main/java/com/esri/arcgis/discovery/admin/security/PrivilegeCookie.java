// Stand-in for the GIS server platform: a user's privilege carried in a cookie, signed so that it
// can't be forged, and valid until its expiry.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.security.HashUtil;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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

  /** URL-safe base64 of "expires:privilege:username", a dot and its signature. */
  public String toString() {
    String data = Base64.getUrlEncoder().withoutPadding().encodeToString(
        (expires + ":" + privilege + ":" + username).getBytes(StandardCharsets.UTF_8));
    return data + "." + HashUtil.hmac(KEY, data);
  }

  /** The cookie a value holds; null if it was not made here, or has expired. */
  public static PrivilegeCookie fromString(String value) {
    int dot = value == null ? -1 : value.indexOf('.');
    if (dot < 0 || !HashUtil.hmac(KEY, value.substring(0, dot)).equals(value.substring(dot + 1))) {
      return null;
    }
    String[] f = new String(Base64.getUrlDecoder().decode(value.substring(0, dot)), StandardCharsets.UTF_8).split(":", 3);
    PrivilegeCookie c = new PrivilegeCookie(f[2], Privilege.valueOf(f[1]), Long.parseLong(f[0]));
    return c.expires < System.currentTimeMillis() ? null : c;
  }
}
