// Stand-in for the GIS server platform: the state of an asynchronous job.
package com.esri.arcgis.discovery.admin.system;

public enum AsyncJobStatus {
  EXECUTING, COMPLETED, CANCELLED, UNAVAILABLE
}
