// Stand-in for the GIS server platform: an issued token and when it expires.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class Token {
  private final String tokenString;
  private final long expires; // milliseconds since the epoch

  public Token(String tokenString, long expires) {
    this.tokenString = tokenString;
    this.expires = expires;
  }

  public String getTokenString() {
    return tokenString;
  }

  public JSONObject toJSON() {
    JSONObject o = new JSONObject();
    o.put("token", tokenString).put("expires", expires);
    return o;
  }
}
