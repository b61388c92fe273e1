// Stand-in for the GIS server platform: the site's security: users and roles (in memory), privileges,
// tokens through the admin token manager; settings and the primary site administrator live in the
// site's config store.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import java.util.ArrayList;
import java.util.List;

public class SiteSecurityManager {
  private final RoleStore roleStore = new RoleStore();
  private final UserStore userStore = new UserStore(roleStore);

  public ConfigStore getConfigStore() {
    return SiteManager.getInstance().getConfigStore();
  }

  public SecurityConfig getSecurityConfig() {
    return getConfigStore().getSecurityConfig();
  }

  public void updateSecurityConfig(SecurityConfig config) {
    getConfigStore().setSecurityConfig(config);
  }

  /** The site is federated when an outside portal is its authentication tier. */
  public boolean isFederatedServer() {
    return getSecurityConfig().getAuthTier() == AuthenticationTier.ARCGIS_PORTAL;
  }

  /** Only the built-in stores exist, and they are always reachable. */
  public boolean testIdentityStoreConfig(IdentityStoreConfig userStoreConfig, IdentityStoreConfig roleStoreConfig) {
    return (userStoreConfig == null || userStoreConfig.getType() == IdentityStoreType.BUILTIN)
        && (roleStoreConfig == null || roleStoreConfig.getType() == IdentityStoreType.BUILTIN);
  }

  public void updateIdentityStore(IdentityStoreConfig userStoreConfig, IdentityStoreConfig roleStoreConfig)
      throws AdminException {
    if (userStoreConfig == null || roleStoreConfig == null || !testIdentityStoreConfig(userStoreConfig, roleStoreConfig)) {
      throw new AdminException("Only the built-in user and role stores are supported.");
    }
    getSecurityConfig().setUserStoreConfig(userStoreConfig);
    getSecurityConfig().setRoleStoreConfig(roleStoreConfig);
  }

  public void updateTokenConfig(TokenManagerConfig config) {
    getConfigStore().setTokenManagerConfig(config);
  }

  // One machine, one store in memory: the *Local reloads and refreshes have nothing to pick up.
  public void updateSecurityConfigLocal() throws AdminException {
  }

  public void updateIdentityStoreLocal() throws AdminException {
  }

  public void updateTokenConfigLocal() throws AdminException {
  }

  public void refreshPermission() {
  }

  public void refreshPermissionLocal() throws AdminException {
  }

  public UserStore getUserStore() {
    return userStore;
  }

  public RoleStore getRoleStore() {
    return roleStore;
  }

  public String getSuperUserName() {
    return getConfigStore().getSuperUser().getUsername();
  }

  /** Replaces the primary administrator's account; whether it is disabled stays as it was. */
  public void updateSuperUserAccount(User user) {
    user.setDisabled(getConfigStore().getSuperUser().isDisabled());
    getConfigStore().setSuperUser(user);
  }

  public void enableSuperUserAccount() {
    getConfigStore().getSuperUser().setDisabled(false);
  }

  public void disableSuperUserAccount() {
    getConfigStore().getSuperUser().setDisabled(true);
  }

  /** The primary site administrator (if enabled), the site's own credentials, or a built-in user. */
  public boolean validateUser(String username, String password) {
    ConfigStore store = getConfigStore();
    return store.validateSuperUser(username, password) || store.validateSiteCredentials(username, password)
        || userStore.validateUser(username, password);
  }

  /** A token for valid credentials, null otherwise; expires is in minutes (null: the default). */
  public Token generateToken(String username, String password, String client, String clientId, String expires) {
    if (!validateUser(username, password)) {
      return null;
    }
    TokenParams params = new TokenParams();
    params.setUsername(username);
    params.setClient(client);
    params.setId(clientId);
    params.setExpires(expires);
    return SiteManager.getInstance().getAdminTokenManager().generateToken(params);
  }

  /** ADMINISTER for the site administrator and the site key, WEBADAPTOR for the web adaptors' shared key,
   * else the highest privilege of the user's roles. */
  public Privilege computePrivilegeForUser(String username) throws AdminException {
    ConfigStore store = getConfigStore();
    if (username.equalsIgnoreCase(getSuperUserName()) || username.equalsIgnoreCase(store.getSiteKey())) {
      return Privilege.ADMINISTER;
    }
    WebAdaptorConfig webAdaptors = store.getWebAdaptorConfig();
    if (webAdaptors != null && username.equals(webAdaptors.getSharedKey())) {
      return Privilege.WEBADAPTOR;
    }
    List<String> roles = new ArrayList<>();
    roleStore.getRolesForUser(username, roles, null, 0);
    return getPrivilegeForRoles(roles);
  }

  /** The highest privilege of the roles that exist; ACCESS if none grants more. */
  public Privilege getPrivilegeForRoles(List<String> roleNames) {
    Privilege best = Privilege.ACCESS;
    for (String name : roleNames) {
      Role r = roleStore.getRole(name);
      if (r != null && r.getPrivilege().value() > best.value()) {
        best = r.getPrivilege();
      }
    }
    return best;
  }

  public Privilege getPrivilegeForRole(String roleName) throws AdminException {
    return roleStore.existing(roleName).getPrivilege();
  }

  public void assignPrivilege(String roleName, Privilege privilege) throws AdminException {
    roleStore.existing(roleName).setPrivilege(privilege);
  }

  public void getRolesByPrivilege(List<String> out, Privilege privilege) {
    List<Role> all = new ArrayList<>();
    roleStore.getAllRoles(all, 0, 0);
    all.stream().filter(r -> r.getPrivilege() == privilege).forEach(r -> out.add(r.getRoleName()));
  }
}
