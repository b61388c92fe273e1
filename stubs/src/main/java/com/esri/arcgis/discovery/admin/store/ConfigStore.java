// Stand-in for the GIS server platform: the site's configuration store. It holds the site's own
// credentials, its primary administrator, security and token settings; the rest it reads from the
// managers.
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import java.util.UUID;

public class ConfigStore {
  private final String siteKey = UUID.randomUUID().toString();
  private final String sitePassword = UUID.randomUUID().toString();
  private User superUser;
  private SecurityConfig securityConfig = new SecurityConfig();
  private TokenManagerConfig tokenManagerConfig = new TokenManagerConfig();

  public String getSiteKey() {
    return siteKey;
  }

  public String getSitePassword() {
    return sitePassword;
  }

  public boolean validateSiteCredentials(String username, String password) {
    return siteKey.equals(username) && sitePassword.equals(password);
  }

  public User getSuperUser() {
    return superUser;
  }

  public void setSuperUser(User superUser) {
    this.superUser = superUser;
  }

  public boolean validateSuperUser(String username, String password) {
    return superUser != null && !superUser.isDisabled() && superUser.getUsername().equalsIgnoreCase(username)
        && superUser.getPassword().equals(password);
  }

  public TokenManagerConfig getTokenManagerConfig() {
    return tokenManagerConfig;
  }

  public void setTokenManagerConfig(TokenManagerConfig tokenManagerConfig) {
    this.tokenManagerConfig = tokenManagerConfig;
  }

  /** Connected while the machine holds a connection to the store. */
  public boolean isConnected() {
    return ConfigStoreFactory.getConfigStoreConnection() != null;
  }

  public SecurityConfig getSecurityConfig() {
    return securityConfig;
  }

  public void setSecurityConfig(SecurityConfig securityConfig) {
    this.securityConfig = securityConfig;
  }

  public WebAdaptorConfig getWebAdaptorConfig() {
    return SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
  }

  public ServerDirectory[] getAllServerDirs(ServerDirectoryType type) {
    return SiteManager.getInstance().getSystemManager().getAllDirectories(type);
  }

  public Cluster[] getAllClusters() throws AdminException {
    return SiteManager.getInstance().getClusterManager().getAllClusters();
  }
}
