// Stand-in for the GIS server platform: a response format that a resource does not offer.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;

public class UnsupportedFormatException extends AdminException {
  private static final long serialVersionUID = 1L;

  public UnsupportedFormatException(String message) {
    super(message);
  }
}
