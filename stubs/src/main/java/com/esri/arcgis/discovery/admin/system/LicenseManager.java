// Stand-in for the GIS server platform: the licence manager. It holds no licence and grants no
// feature; no key is made or accepted.
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

public class LicenseManager {

  /** The licences of the given version: none. */
  public License[] queryLicenses(String version) {
    return new License[0];
  }

  /** The key codes of the given version: none are held. */
  public String readKeyCodesFile(String version) {
    return "";
  }

  /** The service types a licence allows: none. */
  public ServiceTypeInfo[] filterServiceTypes(ServiceTypeInfo[] infos) {
    return new ServiceTypeInfo[0];
  }

  /** The extension types a licence allows: none. */
  public ExtensionTypeInfo[] filterExtensionTypes(ExtensionTypeInfo[] infos) {
    return new ExtensionTypeInfo[0];
  }
}
