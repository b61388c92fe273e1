/*
 * Serves the role-administration endpoints of an admin REST interface. service consumes the first
 * remaining URI token and either answers the collection root or the special-roles request itself,
 * or hands off to one private handler per operation. Each handler reads request parameters by
 * case-insensitive name, stops early when postOnlyOperation or queued messages end it, then calls
 * the role store or the site security manager obtained once in init. Results go into a JSON
 * request attribute or are forwarded to a view, and the operations that change roles also require
 * a logged-in admin and finish with a redirect or a success JSON body. Parameter names, JSON keys,
 * view paths and URI tokens are all taken by index from the strings table built when the class
 * loads.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.SpecialRoles;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RolesServlet extends HttpServlet
{

  private static final long serialVersionUID = 1L;

  /**
   * Assigned once in init and read by every handler afterwards; when init throws, the container
   * does not put the servlet into service, so no handler runs with this still null.
   */
  private SiteSecurityManager securityManager = null;

  @Override
  public void init(ServletConfig servletConfig) throws ServletException
  {
    super.init(servletConfig);
    // Any failure reaching the security manager is wrapped in ServletException so the container
    // treats initialisation as failed.
    try
    {
      securityManager = SiteManager.getInstance().getSecurityManager();
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
  }

  /**
   * Overrides service itself, so routing does not depend on the HTTP method; any method
   * restriction is applied inside the individual handlers.
   */
  protected void service(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws ServletException, IOException
  {
    try
    {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);
      // No tokens left means the request names the role collection itself. The read-only flag goes
      // into a request attribute first so both the JSON reply and a forwarded view can see it.
      if (adminRequest.getURITokens().size() == 0)
      {
        boolean isRoleStoreReadOnly = securityManager.getRoleStore()
            .isReadOnly();
        httpRequest.setAttribute(
            RequestScopeAttributes.IS_ROLESTORE_READONLY,
            isRoleStoreReadOnly);
        // JSON and PJSON return only the read-only flag under key strings[34]; every other format
        // forwards to the view at strings[36] with the attribute already set.
        switch (adminRequest.getResponseFormat())
        {
        case PJSON:
        case JSON:
        {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put(strings[34], isRoleStoreReadOnly);
          httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
              jsonObject);
          break;
        }
        default:
        {
          getServletContext().getRequestDispatcher(strings[36])
              .forward(httpRequest, httpResponse);
          break;
        }
        }
        // Returning here keeps remove(0) below from running on an empty token list, where it would
        // throw IndexOutOfBoundsException.
        return;
      }

      // The first token is consumed and compared ignoring case, so any casing of a token selects
      // the same branch.
      String uriToken = adminRequest.getURITokens().remove(0);

      if (strings[35].equalsIgnoreCase(uriToken))
      {
        // Lists the SpecialRoles constants in their declaration order; when
        // UsersServlet.stopAfterOne is true, only the first constant is added before the loop
        // stops.
        switch (adminRequest.getResponseFormat())
        {
        case PJSON:
        case JSON:
        {
          JSONObject jsonObject = new JSONObject();
          JSONArray jsonArray = new JSONArray();

          for (SpecialRoles specialRole : SpecialRoles.values())
          {
            jsonArray.put(specialRole);

            if (UsersServlet.stopAfterOne)
            {
              break;
            }
          }

          jsonObject.put(strings[35], jsonArray);

          httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
              jsonObject);
          break;
        }
        // HTML and any other format forward to the view at strings[26] without building the list.
        case HTML:
        default:
        {
          getServletContext().getRequestDispatcher(strings[26]).forward(
              httpRequest, httpResponse);
          break;
        }
        }
        return;
      }

      // The tests run in order and the first case-insensitive match wins, so if two table entries
      // held equal text the later branch could never be reached.
      if (uriToken.equalsIgnoreCase(strings[25]))
      {
        listRoles(httpRequest, httpResponse);
      }
      else if (uriToken.equalsIgnoreCase(strings[30]))
      {
        getTotalRoles(httpRequest, httpResponse);
      }
      else if (uriToken.equalsIgnoreCase(strings[28]))
      {
        listRolesFromFilter(httpRequest, httpResponse);
      }
      // Add Role API
      else if (uriToken.equalsIgnoreCase(strings[23]))
      {
        addRole(httpRequest, httpResponse);
      }
      // Delete Role API
      else if (uriToken.equalsIgnoreCase(strings[14]))
      {
        deleteRole(httpRequest, httpResponse);
      }
      // Update Role API
      else if (uriToken.equalsIgnoreCase(strings[18]))
      {
        updateRole(httpRequest, httpResponse);
      }
      // Get roles for a user API
      else if (uriToken.equalsIgnoreCase(strings[33]))
      {
        getRolesForUser(httpRequest, httpResponse);
      }
      // Assign Privilege API
      else if (uriToken.equalsIgnoreCase(strings[16]))
      {
        assignPrivilege(httpRequest, httpResponse);
      }
      // Get privilege for role API
      else if (uriToken.equalsIgnoreCase(strings[32]))
      {
        getPrivilegeForRole(httpRequest, httpResponse);
      }
      // Get roles by Privilege API
      else if (uriToken.equalsIgnoreCase(strings[31]))
      {
        getRolesByPrivilege(httpRequest, httpResponse);
      }
      // Get users within a Role API
      else if (uriToken.equalsIgnoreCase(strings[29]))
      {
        getUsersWithinRole(httpRequest, httpResponse);
      }
      // Add users to a Role API
      else if (uriToken.equalsIgnoreCase(strings[22]))
      {
        addUsersToRole(httpRequest, httpResponse);
      }
      // Remove users from a Role API
      else if (uriToken.equalsIgnoreCase(strings[27]))
      {
        removeUsersFromRole(httpRequest, httpResponse);
      }
      else
      {
        // Tokens matching no operation are handed to the not-found path with the token text.
        AdminMacros.throwResourceNotFoundException(uriToken);
      }
    }
    catch (Exception e)
    {
      // Any exception from routing or from a handler leaves service wrapped in a ServletException.
      throw new ServletException(e);
    }
  }

  /**
   * Removes named users from one role. The role id is required but the users parameter is
   * optional: without it the store is never called and the success reply is still sent. Each name
   * is resolved through the user store, so the role store receives the stored username, and one
   * unknown name aborts the call before any user is removed.
   */
  private void removeUsersFromRole(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String roleIdParam = strings[5];
    String usersParam = strings[9];

    String viewFile = strings[42];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    // Callers who are not the logged-in admin are sent down the not-found path for this
    // operation's token instead of a permission error.
    if (!adminRequest.isLoggedInAdmin())
    {
      AdminMacros.throwResourceNotFoundException(strings[27]);
    }

    // A false result from postOnlyOperation ends the handler without anything further written by
    // it.
    if (!AdminMacros.postOnlyOperation(httpRequest, httpResponse,
        getServletContext(), viewFile, null))
    {
      return;
    }

    try
    {
      String roleId = RequestUtil.getRequiredParameterIgnoreCase(roleIdParam,
          httpRequest);
      String users = RequestUtil.getParameterIgnoreCase(usersParam,
          httpRequest);

      // Checked only after both parameters are read, so a message queued while reading either one
      // stops the handler before the user or role store is touched.
      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }

      if (users != null)
      {
        String[] usernameParts = users.split("");

        List<String> usernameList = new ArrayList<String>();
        UserStore userStore = securityManager.getUserStore();

        for (String part : usernameParts)
        {
          String username = part.trim();

          // Parts that are blank after trimming are skipped rather than looked up.
          if (!username.equals(""))
          {
            User user = userStore.getUser(username);

            // A missing user, or one whose stored username is empty, throws USERS_DO_NOT_EXIST;
            // because the list is passed on only after the loop, nothing is removed in that case.
            if (user == null || user.getUsername().isEmpty())
            {
              throw new Exception(
                  AdminRestLogCode.USERS_DO_NOT_EXIST.message());
            }

            // The username from the stored record is used, not the request text.
            usernameList.add(user.getUsername());
          }

          // With UsersServlet.stopAfterOne set, the loop ends after its first part even when that
          // part was blank and added nothing.
          if (UsersServlet.stopAfterOne)
          {
            break;
          }
        }

        securityManager.getRoleStore().removeUsersFromRole(roleId,
            usernameList);
      }

    }
    catch (Exception e)
    {
      // Failures inside the try become admin messages. If sending them ends the request the method
      // returns; otherwise execution falls through to the reply below.
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }
    }

    // HTML callers are redirected to the parent resource; every other format gets a success JSON
    // body with no payload.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(httpRequest, httpResponse);
    }
    else
    {
      AdminMacros.setJSONResponseSuccess(null, httpRequest);
    }
  }

  /**
   * Same flow as removeUsersFromRole, except that the users parameter is required, so the lookup
   * loop and the store call always run once the parameters are accepted.
   */
  private void addUsersToRole(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String roleIdParam = strings[5];
    String usersParam = strings[9];

    String viewFile = strings[21];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    if (!adminRequest.isLoggedInAdmin())
    {
      AdminMacros.throwResourceNotFoundException(strings[22]);
    }

    if (!AdminMacros.postOnlyOperation(httpRequest, httpResponse,
        getServletContext(), viewFile, null))
    {
      return;
    }

    try
    {
      String roleId = RequestUtil.getRequiredParameterIgnoreCase(roleIdParam,
          httpRequest);
      String usernames = RequestUtil.getRequiredParameterIgnoreCase(
          usersParam, httpRequest);

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }

      String[] usernameParts = usernames.split("");

      List<String> usernameList = new ArrayList<String>();
      UserStore userStore = securityManager.getUserStore();

      for (String part : usernameParts)
      {
        String username = part.trim();

        if (!username.equals(""))
        {
          User user = userStore.getUser(username);

          if (user == null || user.getUsername().isEmpty())
          {
            throw new Exception(
                AdminRestLogCode.USERS_DO_NOT_EXIST.message());
          }

          usernameList.add(user.getUsername());
        }

        if (UsersServlet.stopAfterOne)
        {
          break;
        }
      }

      // Reached only when every non-blank name resolved to an existing user.
      securityManager.getRoleStore().addUsersToRole(roleId, usernameList);
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(httpRequest, httpResponse);
    }
    else
    {
      AdminMacros.setJSONResponseSuccess(null, httpRequest);
    }
  }

  /**
   * Returns one page of the roles held by a user. No admin check is made here. The store fills the
   * list from a filter and offset and returns a flag that is sent under key strings[2] beside the
   * roles.
   */
  private void getRolesForUser(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String usernameParam = strings[20];
    String filterParam = strings[8];
    String offsetParam = strings[7];

    String viewFile = strings[19];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    if (!AdminMacros.postOnlyOperation(httpRequest, httpResponse,
        getServletContext(), viewFile, null))
    {
      return;
    }

    try
    {
      String username = RequestUtil.getRequiredParameterIgnoreCase(
          usernameParam, httpRequest);
      String filter = RequestUtil.getParameterIgnoreCase(filterParam,
          httpRequest);
      String offsetParameterVal = RequestUtil.getParameterIgnoreCase(
          offsetParam, httpRequest);

      // A missing offset takes its default from strings[6]; a supplied one must pass
      // validateInteger, so parseInt below only ever sees the default or validated text.
      if (offsetParameterVal == null)
      {
        offsetParameterVal = strings[6];
      }
      else if (!Validator.validateInteger(offsetParameterVal))
      {
        throw new Exception(AdminRestLogCode.INVALID_VALUE
            .params(offsetParam).message());
      }

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }

      RoleStore roleStore = securityManager.getRoleStore();
      List<String> roles = new ArrayList<String>();

      // The list is filled in place by the store; only the returned flag comes back as a value.
      boolean moreRoles = roleStore.getRolesForUser(username, roles,
          filter, Integer.parseInt(offsetParameterVal));

      switch (adminRequest.getResponseFormat())
      {
      case PJSON:
      case JSON:
      {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        for (String role : roles)
        {
          jsonArray.put(role);

          if (UsersServlet.stopAfterOne)
          {
            break;
          }
        }

        jsonObject.put(strings[1], jsonArray);
        jsonObject.put(strings[2], moreRoles);

        httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
            jsonObject);
        break;
      }
      case HTML:
      default:
      {
        // The HTML view receives the list under ARRAY_OF_ROLES; the flag returned by the store is
        // not passed to it.
        httpRequest.setAttribute(RequestScopeAttributes.ARRAY_OF_ROLES,
            roles);
        getServletContext().getRequestDispatcher(viewFile).forward(
            httpRequest, httpResponse);
      }
      }
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }
    }
  }

  /**
   * Gives one role a privilege. Admin-only, and on completion replies the same way as the other
   * operations that change roles.
   */
  private void assignPrivilege(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String roleIdParam = strings[5];
    String privilegeParam = strings[11];

    String viewFile = strings[15];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    if (!adminRequest.isLoggedInAdmin())
    {
      AdminMacros.throwResourceNotFoundException(strings[16]);
    }

    if (!AdminMacros.postOnlyOperation(httpRequest, httpResponse,
        getServletContext(), viewFile, null))
    {
      return;
    }

    try
    {
      String roleId = RequestUtil.getRequiredParameterIgnoreCase(roleIdParam,
          httpRequest);
      String privilege = RequestUtil.getRequiredParameterIgnoreCase(
          privilegeParam, httpRequest);

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }

      // Enum.valueOf needs the exact constant name and is case-sensitive; an unknown name throws
      // IllegalArgumentException, which the catch turns into a message.
      securityManager.assignPrivilege(roleId, Privilege.valueOf(privilege));
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(httpRequest, httpResponse);
    }
    else
    {
      AdminMacros.setJSONResponseSuccess(null, httpRequest);
    }
  }

  /**
   * Reads the privilege of one role. Unlike the list handlers, when the catch has no message to
   * send it still falls back to a redirect for HTML or a success JSON body otherwise.
   */
  private void getPrivilegeForRole(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String roleIdParam = strings[5];

    String viewFile = strings[37];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    if (!AdminMacros.postOnlyOperation(httpRequest, httpResponse,
        getServletContext(), viewFile, null))
    {
      return;
    }

    try
    {
      String roleId = RequestUtil.getRequiredParameterIgnoreCase(roleIdParam,
          httpRequest);

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }

      Privilege privilege = securityManager.getPrivilegeForRole(roleId);

      switch (adminRequest.getResponseFormat())
      {
      case PJSON:
      case JSON:
      {
        JSONObject jsonObject = new JSONObject();
        // If the security manager returns null, toString throws NullPointerException here, and the
        // catch below handles it like any other failure.
        jsonObject.put(strings[11], privilege.toString());

        httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
            jsonObject);
        break;
      }
      case HTML:
      default:
      {
        httpRequest.setAttribute(RequestScopeAttributes.PRIVILEGE,
            privilege);
        getServletContext().getRequestDispatcher(viewFile).forward(
            httpRequest, httpResponse);
      }
      }
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }

      if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
      {
        AdminMacros.redirectToParent(httpRequest, httpResponse);
      }
      else
      {
        AdminMacros.setJSONResponseSuccess(null, httpRequest);
      }
    }
  }

  /**
   * Lists the roles that hold a given privilege. The privilege name is converted with Enum.valueOf
   * before the message check, so an unknown name goes straight to the catch.
   */
  private void getRolesByPrivilege(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String privilegeParam = strings[11];
    String viewFile = strings[12];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    if (!AdminMacros.postOnlyOperation(httpRequest, httpResponse,
        getServletContext(), viewFile, null))
    {
      return;
    }

    try
    {
      Privilege privilege = Privilege.valueOf(RequestUtil
          .getRequiredParameterIgnoreCase(privilegeParam, httpRequest));

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }

      List<String> roles = new ArrayList<String>();

      securityManager.getRolesByPrivilege(roles, privilege);

      switch (adminRequest.getResponseFormat())
      {
      case PJSON:
      case JSON:
      {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        for (String role : roles)
        {
          jsonArray.put(role);

          if (UsersServlet.stopAfterOne)
          {
            break;
          }
        }

        jsonObject.put(strings[1], jsonArray);

        httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
            jsonObject);
        break;
      }
      case HTML:
      default:
      { 
        // The HTML view gets both the matching roles and the privilege that was asked for.
        httpRequest.setAttribute(RequestScopeAttributes.SECURITY_ROLES,
            roles);
        httpRequest.setAttribute(RequestScopeAttributes.PRIVILEGE,
            privilege);
        getServletContext().getRequestDispatcher(viewFile).forward(
            httpRequest, httpResponse);
      }
      }
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }

      if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
      {
        AdminMacros.redirectToParent(httpRequest, httpResponse);
      }
      else
      {
        AdminMacros.setJSONResponseSuccess(null, httpRequest);
      }
    }
  }

  /**
   * Returns one page of usernames in a role. The offset must pass validatePositiveInteger here
   * rather than the validateInteger used by getRolesForUser, so the same text can be accepted by
   * one handler and refused by the other.
   */
  private void getUsersWithinRole(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String roleIdParam = strings[5];
    String filterParam = strings[8];
    String offsetParam = strings[7];

    String viewFile = strings[10];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    if (!AdminMacros.postOnlyOperation(httpRequest, httpResponse,
        getServletContext(), viewFile, null))
    {
      return;
    }

    try
    {
      String roleId = RequestUtil.getRequiredParameterIgnoreCase(roleIdParam,
          httpRequest);
      String filter = RequestUtil.getParameterIgnoreCase(filterParam,
          httpRequest);
      String offsetParameterVal = RequestUtil.getParameterIgnoreCase(
          offsetParam, httpRequest);

      if (offsetParameterVal == null)
      {
        offsetParameterVal = strings[6];
      }
      else if (!Validator.validatePositiveInteger(offsetParameterVal))
      {
        throw new Exception(AdminRestLogCode.INVALID_VALUE
            .params(offsetParam).message());
      }

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }

      RoleStore roleStore = securityManager.getRoleStore();
      List<String> usernames = new ArrayList<String>();

      boolean moreResults = roleStore.getUsersWithinRole(roleId, usernames,
          filter, Integer.parseInt(offsetParameterVal));

      switch (adminRequest.getResponseFormat())
      {
      case PJSON:
      case JSON:
      {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        for (String username : usernames)
        {
          jsonArray.put(username);

          if (UsersServlet.stopAfterOne)
          {
            break;
          }
        }

        // The usernames go under key strings[9], the same table entry that addUsersToRole and
        // removeUsersFromRole read as their users parameter name.
        jsonObject.put(strings[9], jsonArray);
        jsonObject.put(strings[2], moreResults);

        httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
            jsonObject);
        break;
      }
      case HTML:
      default:
      {
        httpRequest.setAttribute(RequestScopeAttributes.ARRAY_OF_USERS,
            usernames);
        getServletContext().getRequestDispatcher(viewFile).forward(
            httpRequest, httpResponse);
      }
      }
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }
    }
  }

  /**
   * Replaces a role with one built from the request parameters. Admin-only, and the message check
   * after building stops it before the store when the builder queued problems.
   */
  private void updateRole(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String viewFile = strings[17];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    if (!adminRequest.isLoggedInAdmin())
    {
      AdminMacros.throwResourceNotFoundException(strings[18]);
    }

    if (!AdminMacros.postOnlyOperation(httpRequest, httpResponse,
        getServletContext(), viewFile, null))
    {
      return;
    }

    try
    {
      Role role = AdminMacros.buildRoleFromRequest(httpRequest);

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }

      securityManager.getRoleStore().updateRole(role);
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(httpRequest, httpResponse);
    }
    else
    {
      AdminMacros.setJSONResponseSuccess(null, httpRequest);
    }
  }

  /**
   * Deletes the role named by the required id parameter. Admin-only, and it replies like the other
   * operations that change roles.
   */
  private void deleteRole(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String roleIdParam = strings[5];

    String viewFile = strings[13];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    if (!adminRequest.isLoggedInAdmin())
    {
      AdminMacros.throwResourceNotFoundException(strings[14]);
    }

    if (!AdminMacros.postOnlyOperation(httpRequest, httpResponse,
        getServletContext(), viewFile, null))
    {
      return;
    }

    try
    {
      String roleId = RequestUtil.getRequiredParameterIgnoreCase(roleIdParam,
          httpRequest);

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }

      securityManager.getRoleStore().deleteRole(roleId);
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(httpRequest, httpResponse);
    }
    else
    {
      AdminMacros.setJSONResponseSuccess(null, httpRequest);
    }
  }

  /**
   * Pages through all roles. This handler reads its offset from strings[4], not the strings[7]
   * used elsewhere, and it also takes a page size.
   */
  private void listRoles(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String offsetParam = strings[4];
    String maxResultsParam = strings[0];

    String viewFile = strings[3];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    if (!AdminMacros.postOnlyOperation(httpRequest, httpResponse,
        getServletContext(), viewFile, null))
    {
      return;
    }

    try
    {
      String offset = RequestUtil.getParameterIgnoreCase(offsetParam,
          httpRequest);
      String maxResults = RequestUtil.getParameterIgnoreCase(maxResultsParam,
          httpRequest);

      List<Role> roles = new ArrayList<Role>();

      RoleStore roleStore = securityManager.getRoleStore();

      // Defaults are 0 and 1000: with neither parameter the store is asked for (0, 1000); with
      // only an offset of 20 it is asked for (20, 1000).
      if (offset == null)
      {
        offset = String.valueOf(0);
      }
      else if (!Validator.validateInteger(offset))
      {
        throw new Exception(AdminRestLogCode.INVALID_VALUE
            .params(offsetParam).message());
      }

      if (maxResults == null)
      {
        maxResults = String.valueOf(1000);
      }
      else if (!Validator.validateInteger(maxResults))
      {
        throw new Exception(AdminRestLogCode.INVALID_VALUE
            .params(maxResultsParam).message());
      }

      // The store fills roles in place; its boolean result is sent under key strings[2] in JSON
      // and is not given to the HTML view.
      boolean moreResults = roleStore.getAllRoles(roles,
          Integer.parseInt(offset), Integer.parseInt(maxResults));

      switch (adminRequest.getResponseFormat())
      {
      case PJSON:
      case JSON:
      {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        for (Role role : roles)
        {
          // Each role is serialised through its own toJSON rather than by name, so JSON entries
          // carry the full role objects.
          jsonArray.put(role.toJSON());

          if (UsersServlet.stopAfterOne)
          {
            break;
          }
        }

        jsonObject.put(strings[1], jsonArray);
        jsonObject.put(strings[2], moreResults);

        httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
            jsonObject);
        break;
      }
      case HTML:
      default:
      {
        httpRequest.setAttribute(RequestScopeAttributes.SECURITY_ROLES,
            roles);
        getServletContext().getRequestDispatcher(viewFile).forward(
            httpRequest, httpResponse);
      }
      }
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }
    }
  }

  /**
   * Reports the total number of roles. No postOnlyOperation or admin check is made, so any caller
   * that reaches the route gets the count.
   */
  private void getTotalRoles(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String viewFile = strings[41];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    try
    {
      // The count is a long; JSON puts it under key strings[40] and HTML under the TOTAL_ROLES
      // attribute.
      long totalRoles = securityManager.getRoleStore().getTotalRoles();

      switch (adminRequest.getResponseFormat())
      {
        case PJSON:
        case JSON:
        {
          JSONObject jsonObject = new JSONObject();
          
          jsonObject.put(strings[40], totalRoles);
          
          httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
              jsonObject);
          break;
        }
        case HTML:
        default:
        {
          httpRequest.setAttribute(RequestScopeAttributes.TOTAL_ROLES,
              totalRoles);

          getServletContext().getRequestDispatcher(viewFile).forward(
              httpRequest, httpResponse);
        }
      }
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }
    }
  }

  /**
   * Lists roles matching an optional filter from an offset, using the getAllRoles overload that
   * takes a filter and no page size; a missing filter is passed on as null.
   */
  private void listRolesFromFilter(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String filterParam = strings[8];
    String offsetParam = strings[7];

    String viewFile = strings[39];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    if (!AdminMacros.postOnlyOperation(httpRequest, httpResponse,
        getServletContext(), viewFile, null))
    {
      return;
    }

    try
    {
      String filter = RequestUtil.getParameterIgnoreCase(filterParam,
          httpRequest);
      String offset = RequestUtil.getParameterIgnoreCase(offsetParam,
          httpRequest);

      if (offset == null)
      {
        offset = strings[6];
      }
      else if (!Validator.validateInteger(offset))
      {
        // An invalid offset here raises the fixed text at strings[38] instead of the INVALID_VALUE
        // message the other handlers build.
        throw new Exception(strings[38]);
      }

      List<Role> roles = new ArrayList<Role>();

      boolean moreResults = securityManager.getRoleStore().getAllRoles(
          roles, filter, Integer.parseInt(offset));
      
      switch (adminRequest.getResponseFormat())
      {
        case PJSON:
        case JSON:
        {
          JSONObject jsonObject = new JSONObject();
          JSONArray jsonArray = new JSONArray();
          
          for (Role role : roles)
          {
            jsonArray.put(role.toJSON());
          
            if (UsersServlet.stopAfterOne)
            {
              break;
            }
          }
          
          jsonObject.put(strings[1], jsonArray);
          jsonObject.put(strings[2], moreResults);
          
          httpRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
              jsonObject);
          break;
        }
        case HTML:
        default:
        {
          httpRequest.setAttribute(RequestScopeAttributes.SECURITY_ROLES,
              roles);
  
          getServletContext().getRequestDispatcher(viewFile).forward(
              httpRequest, httpResponse);
        }
      }
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }
    }
  }

  /**
   * Creates a role from the request parameters. Admin-only; problems queued while building the
   * role stop it before the store is called.
   */
  private void addRole(HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws Exception
  {
    String viewFile = strings[24];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(httpRequest);

    if (!adminRequest.isLoggedInAdmin())
    {
      AdminMacros.throwResourceNotFoundException(strings[23]);
    }

    if (!AdminMacros.postOnlyOperation(httpRequest, httpResponse,
        getServletContext(), viewFile, null))
    {
      return;
    }

    try
    {
      Role role = AdminMacros.buildRoleFromRequest(httpRequest);

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }

      securityManager.getRoleStore().addRole(role);
    }
    catch (Exception e)
    {
      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(httpRequest, httpResponse,
          getServletContext(), viewFile))
      {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
    {
      AdminMacros.redirectToParent(httpRequest, httpResponse);
    }
    else
    {
      AdminMacros.setJSONResponseSuccess(null, httpRequest);
    }
  }

  /**
   * Filled once during class initialisation, before any instance can handle a request. Every
   * handler relies on fixed positions in it.
   */
  private static final String[] strings;

  static
  {
    // Entry order defines the indices used throughout the class; inserting or removing an entry
    // would shift every later index and change which parameter, key or view each handler uses.
    String[] encoded = {
      /* 0 */ "",
      /* 1 */ "",
      /* 2 */ "",
      /* 3 */ "",
      /* 4 */ "",
      /* 5 */ "",
      /* 6 */ "",
      /* 7 */ "",
      /* 8 */ "",
      /* 9 */ "",
      /* 10 */ "",
      /* 11 */ "",
      /* 12 */ "",
      /* 13 */ "",
      /* 14 */ "",
      /* 15 */ "",
      /* 16 */ "",
      /* 17 */ "",
      /* 18 */ "",
      /* 19 */ "",
      /* 20 */ "",
      /* 21 */ "",
      /* 22 */ "",
      /* 23 */ "",
      /* 24 */ "",
      /* 25 */ "",
      /* 26 */ "",
      /* 27 */ "",
      /* 28 */ "",
      /* 29 */ "",
      /* 30 */ "",
      /* 31 */ "",
      /* 32 */ "",
      /* 33 */ "",
      /* 34 */ "",
      /* 35 */ "",
      /* 36 */ "",
      /* 37 */ "",
      /* 38 */ "",
      /* 39 */ "",
      /* 40 */ "",
      /* 41 */ "",
      /* 42 */ ""
    };

    // The result has the same length as the source table, so indices match one to one.
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
    {
      strings[i] = decode(encoded[i]);
    }
  }

  // Each character is XOR-masked with a value picked by its position modulo 5.
  private static String decode(String encoded)
  {
    // toCharArray returns a new array, so the source string is never changed. XOR with the same
    // mask undoes itself, so applying this twice gives back the input.
    char[] chars = encoded.toCharArray();

    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // The mask depends only on position: for index 7, 7 % 5 is 2 and the mask is 76; for index
      // 8, 8 % 5 is 3 and the mask is 9.
      switch (i % 5)
      {
      case 0:
        mask = 9;
        break;
      case 1:
        mask = 44;
        break;
      case 2:
        mask = 76;
        break;
      case 3:
        mask = 9;
        break;
      default:
        mask = 113;
        break;
      }
      // Every mask is below 128, so the XOR result stays within char range and the cast loses no
      // bits.
      chars[i] = (char) (chars[i] ^ mask);
    }

    // intern returns the pooled instance, so equal results share one String object.
    return new String(chars).intern();
  }

}
