// Stand-in for the GIS server platform: the built-in role store, in memory: roles and their members.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class RoleStore {
  private final Map<String, Role> roles = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, Set<String>> members = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public boolean isReadOnly() {
    return false;
  }

  public Role getRole(String roleName) {
    return roles.get(roleName);
  }

  public void addRole(Role role) throws AdminException {
    if (roles.containsKey(role.getRoleName())) {
      throw new AdminException("Role '" + role.getRoleName() + "' already exists.");
    }
    roles.put(role.getRoleName(), role);
    members.put(role.getRoleName(), new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
  }

  /** Replaces a role's description; its privilege and members stay. */
  public void updateRole(Role role) throws AdminException {
    role.setPrivilege(existing(role.getRoleName()).getPrivilege());
    roles.put(role.getRoleName(), role);
  }

  public void deleteRole(String roleName) throws AdminException {
    existing(roleName);
    roles.remove(roleName);
    members.remove(roleName);
  }

  public long getTotalRoles() {
    return roles.size();
  }

  public boolean getAllRoles(List<Role> out, int offset, int maxCount) {
    return page(new ArrayList<>(roles.values()), out, offset, maxCount);
  }

  public boolean getAllRoles(List<Role> out, String filter, int maxCount) {
    return page(roles.values().stream().filter(r -> matches(r.getRoleName(), filter)).collect(Collectors.toList()),
        out, 0, maxCount);
  }

  public boolean getRolesForUser(String username, List<String> out, String filter, int maxCount) {
    return page(members.entrySet().stream().filter(e -> e.getValue().contains(username) && matches(e.getKey(), filter))
        .map(Map.Entry::getKey).collect(Collectors.toList()), out, 0, maxCount);
  }

  public boolean getUsersWithinRole(String roleName, List<String> out, String filter, int maxCount)
      throws AdminException {
    return page(membersOf(roleName).stream().filter(u -> matches(u, filter)).collect(Collectors.toList()),
        out, 0, maxCount);
  }

  public void assignRoles(String username, List<String> roleNames) throws AdminException {
    for (String r : roleNames) {
      membersOf(r).add(username);
    }
  }

  public void removeRoles(String username, List<String> roleNames) throws AdminException {
    for (String r : roleNames) {
      membersOf(r).remove(username);
    }
  }

  public void addUsersToRole(String roleName, List<String> usernames) throws AdminException {
    membersOf(roleName).addAll(usernames);
  }

  public void removeUsersFromRole(String roleName, List<String> usernames) throws AdminException {
    usernames.forEach(membersOf(roleName)::remove);
  }

  /** Drops a deleted user from every role. */
  void removeUser(String username) {
    members.values().forEach(s -> s.remove(username));
  }

  /** The role of that name; fails if there is none. */
  Role existing(String roleName) throws AdminException {
    Role r = roles.get(roleName);
    if (r == null) {
      throw new AdminException("Role '" + roleName + "' does not exist.");
    }
    return r;
  }

  private Set<String> membersOf(String roleName) throws AdminException {
    existing(roleName);
    return members.get(roleName);
  }

  static boolean matches(String name, String filter) {
    return filter == null || name.toLowerCase().contains(filter.toLowerCase());
  }

  /** Copies all[from, from + maxCount) to out (all from 'from' if maxCount <= 0); true if more remain. */
  static <T> boolean page(List<T> all, List<? super T> out, int from, int maxCount) {
    int end = maxCount <= 0 ? all.size() : Math.min(all.size(), from + maxCount);
    for (int i = Math.max(from, 0); i < end; i++) {
      out.add(all.get(i));
    }
    return end < all.size();
  }
}
