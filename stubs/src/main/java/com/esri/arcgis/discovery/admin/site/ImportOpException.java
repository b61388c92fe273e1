// Stand-in for the GIS server platform: a failed site import, with what undoing it gave and the steps done.
package com.esri.arcgis.discovery.admin.site;

public class ImportOpException extends Exception {
  private static final long serialVersionUID = 1L;

  private final Exception rollback;
  private final ImportSiteOpResult report;

  public ImportOpException(Throwable cause, Exception rollback, ImportSiteOpResult report) {
    super(cause.getMessage(), cause);
    this.rollback = rollback;
    this.report = report;
  }

  public Exception getRollback() {
    return rollback;
  }

  public ImportSiteOpResult getReport() {
    return report;
  }
}
