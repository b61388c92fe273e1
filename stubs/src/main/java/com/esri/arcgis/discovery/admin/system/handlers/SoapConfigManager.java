// Stand-in for the GIS server platform: the SOAP handler's settings. The stand-in keeps no SOAP
// response cache.
package com.esri.arcgis.discovery.admin.system.handlers;

public class SoapConfigManager {

  public static void clearSoapCache() {
    // no SOAP response cache is kept
  }
}
