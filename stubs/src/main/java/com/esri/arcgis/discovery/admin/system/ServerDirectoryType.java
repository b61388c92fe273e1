// Stand-in for the GIS server platform: the kinds of server directory.
package com.esri.arcgis.discovery.admin.system;

public enum ServerDirectoryType {
  CACHE(true, true), JOBS(true, true), OUTPUT(true, true), SYSTEM(true, false),
  UPLOADS(false, false), JOBREGISTRY(false, false), INPUT(false, false), KML(false, false);

  private final boolean isPublic;
  private final boolean sharable;

  ServerDirectoryType(boolean isPublic, boolean sharable) {
    this.isPublic = isPublic;
    this.sharable = sharable;
  }

  /** Public directories are listed and edited by administrators; private ones live under the system directory. */
  public boolean isPublic() {
    return isPublic;
  }

  /** Whether several sites may point at one such folder. */
  public boolean isSharable() {
    return sharable;
  }
}
