package com.esri.arcgis.discovery.admin.rest;

/**
 * The formats a response of the admin REST API can be written in (the request's format parameter).
 */
public enum ResponseFormat
{
  HTML, JSON, PJSON, JSONP, JSON_LOOKUP, XML, RSS, ATOM, CSV, FILE, INVALID;

  /** Control-flow flags the request handling reads and writes; 0 takes the normal path. */
  public static int flag = 0;
  public static int controlFlag = 0;
}
