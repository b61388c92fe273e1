package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.SpecialRoles;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.discovery.wsh.WshLogCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Checks a service request against the site's tokens and permissions. */
public final class SecurityUtil {

  private SecurityUtil() {
  }

  /**
   * Lets the request through when the caller may use its service: a site administrator, or a caller one of whose
   * roles (everyone holds EVERYONE) the service's permissions allow. The caller is the user of the request's
   * {@code token} parameter, or anonymous without one. Otherwise answers the request itself (401 for an anonymous
   * caller or a bad token, 403 for a user without permission) and throws a WebSecurityManagerException carrying that
   * status.
   */
  public static void applySecurity(HttpServletRequest request, HttpServletResponse response)
      throws IOException, AdminException, WebSecurityManagerException {
    WSRequest ws = (WSRequest) request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);
    SiteManager site = SiteManager.getInstance();
    SiteSecurityManager security = site.getSecurityManager();
    Resource resource = new Resource(ws.getFolderName(), ws.getServiceName(), ws.getServiceType().getPathName());

    String user = null;
    String token = request.getParameter("token");
    if (token != null) {
      RequestParams params = new RequestParams();
      params.setReferer(request.getHeader("Referer"));
      params.setRemoteIPAddr(request.getRemoteAddr());
      params.setxForwardedFor(request.getHeader("X-Forwarded-For"));
      try {
        user = site.getAdminTokenManager().validateToken(token, params).getUsername();
      } catch (InvalidTokenException e) {
        refuse(response, HttpServletResponse.SC_UNAUTHORIZED, WshLogCode.INVALID_TOKEN.message());
      }
      if (security.computePrivilegeForUser(user) == Privilege.ADMINISTER) {
        return;
      }
    }

    List<String> roles = new ArrayList<String>();
    roles.add(SpecialRoles.EVERYONE.toString());
    if (user != null) {
      security.getRoleStore().getRolesForUser(user, roles, null, 0);
    }
    for (String role : roles) {
      if (site.getPermissionManager().isAllowed(resource, role)) {
        return;
      }
    }
    if (user == null) {
      refuse(response, HttpServletResponse.SC_UNAUTHORIZED,
          WshLogCode.TOKEN_REQUIRED.params(resource.getPath()).message());
    }
    refuse(response, HttpServletResponse.SC_FORBIDDEN,
        WshLogCode.ACCESS_DENIED.params(user, resource.getPath()).message());
  }

  private static void refuse(HttpServletResponse response, int status, String message)
      throws IOException, WebSecurityManagerException {
    response.sendError(status, message);
    throw new WebSecurityManagerException(message, status);
  }
}
