// Stand-in for the GIS server platform: how users prove who they are.
package com.esri.arcgis.discovery.admin.security;

public enum AuthenticationMode {
  WEB_ADAPTOR_AUTHENTICATION, ARCGIS_PORTAL_TOKEN
}
