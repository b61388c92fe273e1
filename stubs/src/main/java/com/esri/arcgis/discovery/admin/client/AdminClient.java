// Stand-in for the GIS server platform: the web services handler's client of the site, which calls
// the site's managers in this process.
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.SystemProperties;

public class AdminClient {

  /** Holds no connection: it can't be made, and each call fails, while no site is configured. */
  public AdminClient() throws AdminClientException {
    site();
  }

  private static SiteManager site() throws AdminClientException {
    SiteManager site = SiteManager.getInstance();
    if (!site.isSiteConfigured()) {
      throw new AdminClientException(AgsadminLogCode.SITE_NOT_CONFIGURED.message(), null);
    }
    return site;
  }

  public SystemProperties getSystemProperties() throws AdminClientException {
    SiteManager site = site();
    try {
      return site.getSystemManager().getProperties();
    } catch (Exception e) {
      throw new AdminClientException(e.getMessage(), e);
    }
  }

  /** A folder name as the service manager knows it: no slashes around it, "" for the root. */
  private static String folderName(String name) {
    return name == null ? "" : name.replaceAll("^/+|/+$", "");
  }

  /** The folder of that name ("/", "" or null for the root), or null when there is none. */
  public Folder getFolder(String name) throws AdminClientException {
    return site().getServiceManager().getFolder(folderName(name));
  }

  /** The service of that folder, name and type, or null when there is none. */
  public Service getService(String folder, String name, String type) throws AdminClientException {
    return site().getServiceManager().getService(folderName(folder), name, type);
  }
}
