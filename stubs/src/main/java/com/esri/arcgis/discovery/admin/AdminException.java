// Stand-in for the GIS server platform: the admin layer's checked exception, with the HTTP status
// that the REST layer answers with (500 unless set).
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

public class AdminException extends Exception {
  private static final long serialVersionUID = 1L;

  private int httpErrorCode = 500;

  public AdminException(String message) {
    super(message);
  }

  public AdminException(LogCode code) {
    super(code.message());
  }

  public AdminException(String message, Throwable cause) {
    super(message, cause);
  }

  public int getHttpErrorCode() {
    return httpErrorCode;
  }

  public void setHttpErrorCode(int httpErrorCode) {
    this.httpErrorCode = httpErrorCode;
  }
}
