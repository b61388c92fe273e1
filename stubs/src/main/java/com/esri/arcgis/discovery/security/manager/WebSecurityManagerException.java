// Stand-in for the GIS server platform: a request refused by the web security check, with its error code.
package com.esri.arcgis.discovery.security.manager;

public class WebSecurityManagerException extends Exception {
  private static final long serialVersionUID = 1L;

  private final int errorCode;

  public WebSecurityManagerException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
