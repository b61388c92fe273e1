// Stand-in for the GIS server platform: the site's security settings.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class SecurityConfig {
  private boolean securityEnabled;
  private boolean sslEnabled;
  private boolean httpEnabled = true;
  private boolean virtualDirsSecurityEnabled;
  private boolean allowDirectAccess = true;
  private AuthenticationTier authTier;
  private AuthenticationMode authMode;
  private String[] allowedAdminAccessIPs;
  private JSONObject portalProperties;
  private IdentityStoreConfig userStoreConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN);
  private IdentityStoreConfig roleStoreConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN);

  public boolean isSecurityEnabled() {
    return securityEnabled;
  }

  public void setIsSecurityEnabled(boolean securityEnabled) {
    this.securityEnabled = securityEnabled;
  }

  public boolean isSslEnabled() {
    return sslEnabled;
  }

  public void setSslEnabled(boolean sslEnabled) {
    this.sslEnabled = sslEnabled;
  }

  public boolean isHttpEnabled() {
    return httpEnabled;
  }

  public void setHttpEnabled(boolean httpEnabled) {
    this.httpEnabled = httpEnabled;
  }

  public boolean isVirtualDirsSecurityEnabled() {
    return virtualDirsSecurityEnabled;
  }

  public void setVirtualDirsSecurityEnabled(boolean virtualDirsSecurityEnabled) {
    this.virtualDirsSecurityEnabled = virtualDirsSecurityEnabled;
  }

  public boolean isAllowDirectAccess() {
    return allowDirectAccess;
  }

  public void setAllowDirectAccess(boolean allowDirectAccess) {
    this.allowDirectAccess = allowDirectAccess;
  }

  public AuthenticationTier getAuthTier() {
    return authTier;
  }

  public void setAuthTier(AuthenticationTier authTier) {
    this.authTier = authTier;
  }

  public AuthenticationMode getAuthMode() {
    return authMode;
  }

  public String[] getAllowedAdminAccessIPs() {
    return allowedAdminAccessIPs;
  }

  public void setAllowedAdminAccessIPs(String[] allowedAdminAccessIPs) {
    this.allowedAdminAccessIPs = allowedAdminAccessIPs;
  }

  public void setPortalProperties(JSONObject portalProperties) {
    this.portalProperties = portalProperties;
  }

  public void setUserStoreConfig(IdentityStoreConfig userStoreConfig) {
    this.userStoreConfig = userStoreConfig;
  }

  public IdentityStoreConfig getRoleStoreConfig() {
    return roleStoreConfig;
  }

  public void setRoleStoreConfig(IdentityStoreConfig roleStoreConfig) {
    this.roleStoreConfig = roleStoreConfig;
  }

  /** HTTP, HTTPS or HTTP_AND_HTTPS, from the two flags. */
  public String getProtocol() {
    return sslEnabled ? (httpEnabled ? "HTTP_AND_HTTPS" : "HTTPS") : "HTTP";
  }

  public JSONObject toJSON() {
    JSONObject o = new JSONObject();
    o.put("securityEnabled", securityEnabled).put("sslEnabled", sslEnabled).put("httpEnabled", httpEnabled)
        .put("virtualDirsSecurityEnabled", virtualDirsSecurityEnabled).put("allowDirectAccess", allowDirectAccess)
        .put("authenticationTier", authTier).put("authenticationMode", authMode).put("protocol", getProtocol())
        .put("allowedAdminAccessIPs", allowedAdminAccessIPs == null ? null : new org.json.JSONArray(allowedAdminAccessIPs))
        .put("portalProperties", portalProperties)
        .put("userStoreConfig", userStoreConfig == null ? null : userStoreConfig.toJSON())
        .put("roleStoreConfig", roleStoreConfig == null ? null : roleStoreConfig.toJSON());
    return o;
  }

  /** The current settings with those that the JSON names replaced. */
  public static SecurityConfig fromJSONString(String json, SecurityConfig current) {
    JSONObject o = current == null ? new JSONObject() : current.toJSON();
    org.json.JSONObject in = new org.json.JSONObject(json);
    for (String k : in.keySet()) {
      o.put(k, in.get(k));
    }
    SecurityConfig c = new SecurityConfig();
    c.securityEnabled = o.optBoolean("securityEnabled");
    c.sslEnabled = o.optBoolean("sslEnabled");
    c.httpEnabled = o.optBoolean("httpEnabled", true);
    c.virtualDirsSecurityEnabled = o.optBoolean("virtualDirsSecurityEnabled");
    c.allowDirectAccess = o.optBoolean("allowDirectAccess", true);
    c.authTier = o.optEnum(AuthenticationTier.class, "authenticationTier");
    c.authMode = o.optEnum(AuthenticationMode.class, "authenticationMode");
    org.json.JSONArray ips = o.optJSONArray("allowedAdminAccessIPs");
    c.allowedAdminAccessIPs = ips == null ? null : ips.toList().stream().map(String::valueOf).toArray(String[]::new);
    org.json.JSONObject portal = o.optJSONObject("portalProperties");
    c.portalProperties = portal == null ? null : new JSONObject(portal.toString());
    if (o.has("userStoreConfig")) {
      c.userStoreConfig = IdentityStoreConfig.fromJSONString(o.get("userStoreConfig").toString());
    }
    if (o.has("roleStoreConfig")) {
      c.roleStoreConfig = IdentityStoreConfig.fromJSONString(o.get("roleStoreConfig").toString());
    }
    return c;
  }
}
