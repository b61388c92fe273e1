// Stand-in for the GIS server platform: the request facts a token is checked against.
package com.esri.arcgis.discovery.admin.security;

public class RequestParams {
  private String referer;
  private String remoteIPAddr;
  private String xForwardedFor;

  public String getReferer() {
    return referer;
  }

  public void setReferer(String referer) {
    this.referer = referer;
  }

  public String getRemoteIPAddr() {
    return remoteIPAddr;
  }

  public void setRemoteIPAddr(String remoteIPAddr) {
    this.remoteIPAddr = remoteIPAddr;
  }

  public String getxForwardedFor() {
    return xForwardedFor;
  }

  public void setxForwardedFor(String xForwardedFor) {
    this.xForwardedFor = xForwardedFor;
  }
}
