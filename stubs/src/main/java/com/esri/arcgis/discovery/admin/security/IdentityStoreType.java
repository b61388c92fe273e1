// Stand-in for the GIS server platform: the kinds of user/role store (only the built-in one here).
package com.esri.arcgis.discovery.admin.security;

public enum IdentityStoreType {
  BUILTIN
}
