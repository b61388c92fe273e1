// Stand-in for the GIS server platform: what a token is issued for (user, client type and id,
// minutes to live), and what validating a token tells.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;

public class TokenParams {
  private String username;
  private String client;
  private String id;
  private String expires;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getClient() {
    return client;
  }

  public void setClient(String client) {
    this.client = client;
  }

  /** The client's id (its address or referer) that the token is bound to. */
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /** Minutes the token lives; null for the default. */
  public String getExpires() {
    return expires;
  }

  public void setExpires(String expires) {
    this.expires = expires;
  }

  /** The privilege of the token's user in this site. */
  public Privilege getPrivilege() throws AdminException {
    return SiteManager.getInstance().getSecurityManager().computePrivilegeForUser(username);
  }
}
