package com.esri.arcgis.discovery.admin.rest;

/**
 * Thrown when a request names a resource or operation that does not exist (answered with 404).
 */
public class ResourceNotFoundException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ResourceNotFoundException(String message)
  {
    super(message);
  }
}
