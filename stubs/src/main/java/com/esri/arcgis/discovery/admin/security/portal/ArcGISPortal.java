// Stand-in for the GIS server platform: an outside portal that a site can trust for sign-in.
// It can't be reached here, so every token it is asked about is refused.
package com.esri.arcgis.discovery.admin.security.portal;

import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;

public class ArcGISPortal extends TokenManager {

  /** The portal of the site's settings (which one does not matter: all refuse). */
  public static ArcGISPortal getArcGISPortal(SecurityConfig config) {
    return new ArcGISPortal();
  }

  @Override
  public TokenParams validateToken(String token, RequestParams request) throws InvalidTokenException {
    throw new InvalidTokenException("Sign-in through the portal is refused.");
  }

  public TokenParams validateToken(String token, String serverUrl) throws InvalidTokenException {
    throw new InvalidTokenException("Sign-in through the portal is refused.");
  }
}
