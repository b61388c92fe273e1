// Stand-in for the GIS server platform: the log codes of the admin layer, each with its message text.
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

public enum AgsadminLogCode implements LogCode {
  ADMIN_URL_INACCESSIBLE("The administrator URL {0} cannot be reached."),
  INV_LOGIN("The user name or password is not valid for the site at {0}."),
  INVALID_USERNAME("The user name is not valid."),
  INVALID_PASSWORD("The password is not valid."),
  WEB_ADAPTOR_AUTH_ONLY("Only requests through the web adaptor are allowed to authenticate."),
  UNSUPPORTED_EXTENSIONS("The service uses extensions that are not supported."),
  GP_PUBLISHING_RESTRICTED_TO_ADMINS("Only administrators may publish geoprocessing services."),
  SOE_PUBLISHING_RESTRICTED_TO_ADMINS("Only administrators may publish services with server object extensions."),
  CONFIG_STORE_CONNECTION_FAILED("The connection to the configuration store failed."),
  INVALID_CONFIG_STORE_CONNECTION("The configuration store connection is missing or has no connection string."),
  FAILED_TO_VALIDATE_DS_MACHINE("Failed to validate the data store machine {0}: {1}"),
  FAILED_TO_START_DS_MACHINE("Failed to start the data store machine {0}: {1}"),
  FAILED_TO_STOP_DS_MACHINE("Failed to stop the data store machine {0}: {1}"),
  FAILED_TO_MAKE_PRIMARY_DS_MACHINE("Failed to make the data store machine {0} primary: {1}"),
  CANNOT_REMOVE_DS_MACHINE_THAT_IS_PRIMARY("The primary data store machine cannot be removed."),
  SITE_ALREADY_CONFIGURED("A site is already configured on this machine."),
  SITE_NOT_CONFIGURED("No site is configured on this machine."),
  SITE_IMPORTED("Imported {0} {1} from {2}."),
  DECRYPTION_FAILED("The value could not be decrypted: {0}"),
  UNSUPPORTED_KEY_ALGORITHM("The key algorithm {0} is not supported; use RSA."),
  CERTIFICATE_NOT_FOUND("The machine {1} has no certificate with the alias {0}."),
  CERTIFICATE_OPERATION_FAILED("The certificate operation on machine {0} failed: {1}");

  private final String text;

  AgsadminLogCode(String text) {
    this.text = text;
  }

  public LogCode params(Object... params) {
    return new LogCode.Bound(text, params);
  }

  public String message() {
    return text;
  }
}
