// Stand-in for the GIS server platform: how the site is deployed (one optimized cluster or not).
package com.esri.arcgis.discovery.admin.system;

public class DeploymentConfig {
  private boolean optimizedCluster;

  public boolean optimizedClusterEnabled() {
    return optimizedCluster;
  }

  public void enableOptimizedCluster() {
    optimizedCluster = true;
  }

  public void disableOptimizedCluster() {
    optimizedCluster = false;
  }
}
