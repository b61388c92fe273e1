package com.esri.arcgis.discovery.wsh.util;

/** Names of the request attributes the web services handler sets. */
public final class RequestScopeAttributes {
  /** The {@link WSRequest} parsed from the request. */
  public static final String WS_REQUEST_OBJ = "WS_REQUEST_OBJ";

  private RequestScopeAttributes() {
  }
}
