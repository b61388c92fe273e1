package com.esri.arcgis.discovery.admin.rest;

/**
 * Thrown when a resource cannot be written in the response format the request asks for.
 */
public class ResponseFormatException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ResponseFormatException(String message)
  {
    super(message);
  }
}
