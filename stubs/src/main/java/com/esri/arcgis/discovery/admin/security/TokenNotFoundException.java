// Stand-in for the GIS server platform: a request that needed a token and carried none.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;

public class TokenNotFoundException extends AdminException {
  private static final long serialVersionUID = 1L;

  public TokenNotFoundException(String message) {
    super(message);
  }
}
