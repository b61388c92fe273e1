// Stand-in for the GIS server platform: a role of the built-in role store, with its privilege.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class Role {
  private final String roleName;
  private String description;
  private Privilege privilege = Privilege.ACCESS;

  public Role(String roleName) {
    this.roleName = roleName;
  }

  public String getRoleName() {
    return roleName;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Privilege getPrivilege() {
    return privilege;
  }

  public void setPrivilege(Privilege privilege) {
    this.privilege = privilege;
  }

  public JSONObject toJSON() {
    JSONObject o = new JSONObject();
    o.put("rolename", roleName).put("description", description).put("privilege", privilege);
    return o;
  }

  public static Role fromJSONString(String json) {
    JSONObject o = new JSONObject(json);
    Role r = new Role(o.getString("rolename"));
    r.description = o.optString("description", null);
    r.privilege = o.optEnum(Privilege.class, "privilege", Privilege.ACCESS);
    return r;
  }
}
