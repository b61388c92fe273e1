// Stand-in for the GIS server platform: permissions in memory; a resource without a permission of
// its own for a principal takes its enclosing folder's, then the root's; none at all denies. Paths
// are compared without case, as folders and services are looked up.
package com.esri.arcgis.discovery.admin.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PermissionManager {
  private final List<Permission> permissions = new ArrayList<>();

  /** Adds a permission, replacing the principal's earlier one on the same resource and operation. */
  public void addPermission(Permission p) {
    permissions.removeIf(q -> q.getPrincipal().equalsIgnoreCase(p.getPrincipal())
        && q.getResource().getPath().equalsIgnoreCase(p.getResource().getPath())
        && Objects.equals(q.getOperation(), p.getOperation()));
    permissions.add(p);
  }

  public Permission[] getAllPermissions(Resource resource) {
    return permissions.stream().filter(p -> p.getResource().getPath().equalsIgnoreCase(resource.getPath()))
        .toArray(Permission[]::new);
  }

  /** Removes every permission of a principal. */
  public void cleanPermission(String principal) {
    permissions.removeIf(p -> p.getPrincipal().equalsIgnoreCase(principal));
  }

  /** Moves the permissions on a resource (a renamed service) to another. */
  public void movePermissions(Resource from, Resource to) {
    permissions.replaceAll(p -> p.getResource().getPath().equalsIgnoreCase(from.getPath()) ? p.movedTo(to) : p);
  }

  /** Removes the permissions on a resource (a deleted service or folder) and on what it holds. */
  public void removePermissions(Resource resource) {
    permissions.removeIf(p -> p.getResource().getPath().equalsIgnoreCase(resource.getPath())
        || resource.contains(p.getResource()));
  }

  /** Whether the principal may use the resource, its own permission first, then its parents'. */
  public boolean isAllowed(Resource resource, String principal) {
    for (String path = resource.getPath(); path != null; path = new Resource(path).getParentPath()) {
      for (Permission p : permissions) {
        if (p.getPrincipal().equalsIgnoreCase(principal) && p.getResource().getPath().equalsIgnoreCase(path)
            && p.getOperation() == null) {
          return p.getRule().isAllowed();
        }
      }
    }
    return false;
  }

  /** Whether a resource below this one holds a permission of the principal that differs from its own. */
  public Boolean hasChildrenWithOpposingPermissions(String principal, Resource resource, String operation) {
    boolean allowed = isAllowed(resource, principal);
    return permissions.stream().anyMatch(p -> p.getPrincipal().equalsIgnoreCase(principal)
        && resource.contains(p.getResource()) && Objects.equals(p.getOperation(), operation)
        && p.getRule().isAllowed() != allowed);
  }
}
