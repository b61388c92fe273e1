// Stand-in for the GIS server platform: which store holds the users or the roles.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class IdentityStoreConfig {
  private final IdentityStoreType type;

  public IdentityStoreConfig(IdentityStoreType type) {
    this.type = type;
  }

  public IdentityStoreType getType() {
    return type;
  }

  public JSONObject toJSON() {
    JSONObject o = new JSONObject();
    o.put("type", type);
    return o;
  }

  /** Reads {type}; a type other than the built-in store is refused. */
  public static IdentityStoreConfig fromJSONString(String json) {
    return new IdentityStoreConfig(new JSONObject(json).getEnum(IdentityStoreType.class, "type"));
  }
}
