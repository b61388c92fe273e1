// Stand-in for the GIS server platform: roles that every user holds implicitly.
package com.esri.arcgis.discovery.admin.security;

public enum SpecialRoles {
  EVERYONE
}
