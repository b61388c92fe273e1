// Stand-in for the GIS server platform: the platform services of the site by id. The stand-in
// runs no platform service, so nothing is ever added and every lookup reports "not found".
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlatformServicesManager {
  private final Map<String, PlatformService> services = new LinkedHashMap<>();

  public List<PlatformService> getServices() {
    return new ArrayList<>(services.values());
  }

  public PlatformService getServiceById(String id) throws AdminException {
    PlatformService service = services.get(id);
    if (service == null) {
      AdminException e = new AdminException("Platform service '" + id + "' does not exist.");
      e.setHttpErrorCode(404);
      throw e;
    }
    return service;
  }

  public PlatformServiceStatus getServiceStatusById(String id) throws AdminException {
    return getServiceById(id).getStatus();
  }

  public PlatformServiceStatus startService(String id) throws AdminException {
    PlatformServiceStatus status = getServiceStatusById(id);
    status.setState(State.STARTED);
    return status;
  }

  public PlatformServiceStatus stopService(String id) throws AdminException {
    PlatformServiceStatus status = getServiceStatusById(id);
    status.setState(State.STOPPED);
    return status;
  }

  /** On this machine: the stand-in has one machine, so the same as the site-wide call. */
  public State startServiceLocal(String id) throws AdminException {
    return startService(id).getState();
  }

  public State stopServiceLocal(String id) throws AdminException {
    return stopService(id).getState();
  }

  public State getServiceStatusByIdLocal(String id) throws AdminException {
    return getServiceStatusById(id).getState();
  }
}
