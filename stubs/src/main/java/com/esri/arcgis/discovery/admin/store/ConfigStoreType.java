// Stand-in for the GIS server platform: the kinds of configuration store a site can use.
package com.esri.arcgis.discovery.admin.store;

public enum ConfigStoreType {
  FILESYSTEM
}
