// Stand-in for the GIS server platform: a well-formed token whose time is up.
package com.esri.arcgis.discovery.admin.security;

public class ExpiredTokenException extends InvalidTokenException {
  private static final long serialVersionUID = 1L;

  public ExpiredTokenException(String message) {
    super(message);
  }
}
