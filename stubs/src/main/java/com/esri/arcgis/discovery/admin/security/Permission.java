// Stand-in for the GIS server platform: a principal's (role's) allow/deny rule on a resource.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class Permission {
  private final String principal;
  private final PermissionRule rule;
  private final Resource resource;
  private final String description;
  private String operation;

  public Permission(String principal, PermissionRule rule, Resource resource, String description) {
    this.principal = principal;
    this.rule = rule;
    this.resource = resource;
    this.description = description;
  }

  public String getPrincipal() {
    return principal;
  }

  public PermissionRule getRule() {
    return rule;
  }

  public Resource getResource() {
    return resource;
  }

  /** The operation the permission is limited to, null for all. */
  public String getOperation() {
    return operation;
  }

  /** The same permission on another resource. */
  Permission movedTo(Resource other) {
    Permission p = new Permission(principal, rule, other, description);
    p.operation = operation;
    return p;
  }

  /** Writes what fromJSONString reads. */
  public JSONObject toJSON() {
    return new JSONObject().put("principal", principal).put("permission", rule.toJSON())
        .put("resource", resource.getPath()).put("operation", operation).put("description", description);
  }

  /** Reads {principal, permission: {isAllowed, constraint}, resource, operation, description}. */
  public static Permission fromJSONString(String json) {
    JSONObject o = new JSONObject(json);
    Permission p = new Permission(o.getString("principal"), PermissionRule.fromJSON(o.getJSONObject("permission")),
        new Resource(o.optString("resource")), o.optString("description", null));
    p.operation = o.optString("operation", null);
    return p;
  }
}
