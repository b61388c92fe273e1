// Stand-in for the GIS server platform: the tier that authenticates users.
package com.esri.arcgis.discovery.admin.security;

public enum AuthenticationTier {
  WEB_ADAPTOR, ARCGIS_PORTAL
}
