// Stand-in for the GIS server platform: a token that is unknown, forged or not valid for the client.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;

public class InvalidTokenException extends AdminException {
  private static final long serialVersionUID = 1L;

  public InvalidTokenException(String message) {
    super(message);
  }

  public InvalidTokenException(Exception cause) {
    super(cause.getMessage(), cause);
  }
}
