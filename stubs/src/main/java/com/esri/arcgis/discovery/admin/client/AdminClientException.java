// Stand-in for the GIS server platform: a failed call of the admin client.
package com.esri.arcgis.discovery.admin.client;

public class AdminClientException extends Exception {
  private static final long serialVersionUID = 1L;

  public AdminClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
