// Stand-in for the GIS server platform: names of the values a web adaptor passes on about its user.
package com.esri.arcgis.discovery.security;

public final class SecurityHeaders {
  /** Carries the user name, encrypted with the web adaptor's shared key. */
  public static final String LOGGED_IN_USER = "loggedInUser";
}
