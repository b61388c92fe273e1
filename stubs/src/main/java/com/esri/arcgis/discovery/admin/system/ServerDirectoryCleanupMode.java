// Stand-in for the GIS server platform: how old files of a server directory are cleaned up.
package com.esri.arcgis.discovery.admin.system;

public enum ServerDirectoryCleanupMode {
  NONE, MAX_FILE_AGE
}
