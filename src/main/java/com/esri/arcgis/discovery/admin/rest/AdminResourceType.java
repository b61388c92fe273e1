package com.esri.arcgis.discovery.admin.rest;

/**
 * What an admin request asks for, by the first segment of its path: static web resources, the
 * login page, public resources, or the admin servlets.
 */
public enum AdminResourceType
{
  WWW, LOGIN, PUBLIC, ADMIN_SERVLETS
}
