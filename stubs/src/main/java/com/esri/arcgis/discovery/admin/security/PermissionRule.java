// Stand-in for the GIS server platform: whether a permission allows or denies, with its constraint.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class PermissionRule {
  private final boolean allowed;
  private String constraint;

  public PermissionRule(boolean allowed) {
    this.allowed = allowed;
  }

  public boolean isAllowed() {
    return allowed;
  }

  public void setConstraint(String constraint) {
    this.constraint = constraint;
  }

  public JSONObject toJSON() {
    JSONObject o = new JSONObject();
    o.put("isAllowed", allowed).put("constraint", constraint);
    return o;
  }

  static PermissionRule fromJSON(org.json.JSONObject o) {
    PermissionRule r = new PermissionRule(o.optBoolean("isAllowed"));
    r.constraint = o.optString("constraint", null);
    return r;
  }
}
