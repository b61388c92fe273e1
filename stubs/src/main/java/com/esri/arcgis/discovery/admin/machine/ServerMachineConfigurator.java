// Stand-in for the GIS server platform: the settings of this machine, as the site holds them.
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;

public class ServerMachineConfigurator {

  /** The config of this machine; fails when the machine is not registered with the site. */
  public static ServerMachineConfig getServerMachineConfig() throws AdminException {
    return SiteManager.getInstance().getServerMachineManager()
        .getServerMachineConfig(ServerMachineManager.getLocalMachineName());
  }
}
