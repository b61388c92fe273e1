// Stand-in for the GIS server platform: issues tokens signed with HMAC-SHA256 under a key made at
// start, and validates them (signature, expiry, client binding).
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.HashUtil;
import java.util.HexFormat;

public class TokenManager {
  /** Minutes a token lives when its params name no expiry. */
  private static final long DEFAULT_EXPIRATION = 60;

  private final byte[] key = HashUtil.randomBytes(32);

  public Token generateToken(TokenParams params) {
    long minutes = params.getExpires() == null ? DEFAULT_EXPIRATION : Long.parseLong(params.getExpires());
    long expires = System.currentTimeMillis() + minutes * 60000L;
    JSONObject o = new JSONObject();
    o.put("user", params.getUsername()).put("client", params.getClient()).put("id", params.getId())
        .put("expires", expires).put("nonce", HexFormat.of().formatHex(HashUtil.randomBytes(8)));
    return new Token(HashUtil.sign(key, o.toString()), expires);
  }

  /**
   * The params of a token issued here: throws InvalidTokenException if it was not issued here or
   * is bound to another client (address or referer), ExpiredTokenException if its time is up.
   */
  public TokenParams validateToken(String token, RequestParams request) throws InvalidTokenException {
    String text = HashUtil.unsign(key, token);
    if (text == null) {
      throw new InvalidTokenException("Invalid token.");
    }
    JSONObject o = new JSONObject(text);
    if (o.getLong("expires") < System.currentTimeMillis()) {
      throw new ExpiredTokenException("Token expired.");
    }
    String id = o.optString("id", null);
    String referer = request == null ? null : request.getReferer();
    if (id != null && (request == null || !(id.equals(request.getRemoteIPAddr()) || id.equals(request.getxForwardedFor())
        || referer != null && (referer.startsWith(id) || referer.contains("//" + id))))) {
      throw new InvalidTokenException("Token not valid for this client.");
    }
    TokenParams p = new TokenParams();
    p.setUsername(o.optString("user", null));
    p.setClient(o.optString("client", null));
    p.setId(id);
    return p;
  }
}
