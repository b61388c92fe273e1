// Stand-in for the GIS server platform: how the machines of a cluster find each other.
package com.esri.arcgis.discovery.admin.cluster;

public enum ClusterProtocolType {
  TCP, UDP_MULTICAST
}
