// Stand-in for the GIS server platform: the built-in user store, in memory, passwords hashed.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.security.HashUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class UserStore {
  private final Map<String, User> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final RoleStore roleStore;

  public UserStore(RoleStore roleStore) {
    this.roleStore = roleStore;
  }

  public boolean isReadOnly() {
    return false;
  }

  public User getUser(String username) {
    return users.get(username);
  }

  /** Adds a user; its password is replaced by the password's hash. */
  public void addUser(User user) throws AdminException {
    if (users.containsKey(user.getUsername())) {
      throw new AdminException("User '" + user.getUsername() + "' already exists.");
    }
    if (user.getPassword() == null) {
      throw new AdminException("A password is required.");
    }
    user.setPassword(HashUtil.hashPassword(user.getPassword()));
    users.put(user.getUsername(), user);
  }

  /** Replaces a user's account; without a password the old one stays. */
  public void updateUser(User user) throws AdminException {
    User old = existing(user.getUsername());
    user.setPassword(user.getPassword() == null ? old.getPassword() : HashUtil.hashPassword(user.getPassword()));
    users.put(user.getUsername(), user);
  }

  public void deleteUser(String username) throws AdminException {
    existing(username);
    users.remove(username);
    roleStore.removeUser(username);
  }

  public long getTotalUsers() {
    return users.size();
  }

  public boolean getAllUsers(List<User> out, int start, int pageSize) {
    return RoleStore.page(new ArrayList<>(users.values()), out, start, pageSize);
  }

  public boolean getAllUsers(List<User> out, String filter, int maxCount) {
    return RoleStore.page(users.values().stream().filter(u -> RoleStore.matches(u.getUsername(), filter))
        .collect(Collectors.toList()), out, 0, maxCount);
  }

  /** Whether the user exists, is enabled and the password matches. */
  public boolean validateUser(String username, String password) {
    User u = users.get(username);
    return u != null && !u.isDisabled() && HashUtil.checkPassword(password, u.getPassword());
  }

  private User existing(String username) throws AdminException {
    User u = users.get(username);
    if (u == null) {
      throw new AdminException("User '" + username + "' does not exist.");
    }
    return u;
  }
}
