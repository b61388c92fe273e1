package com.esri.arcgis.discovery.admin.rest;

/**
 * The user name and roles a request signs in with; starts from the user the request already holds.
 */
public class LoginCredentials
{
  public String username;
  public String[] roles;

  public LoginCredentials(AdminRequest request)
  {
    this.username = request.getLoggedInUser();
  }
}
