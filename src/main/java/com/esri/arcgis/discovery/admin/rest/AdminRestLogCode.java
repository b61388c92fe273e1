/*
 * Gives each admin REST error or log event a fixed English text, some of them with numbered
 * placeholders. Code that reports a problem picks a constant and either reads its bare text
 * through message() or hands arguments to params(...), which pairs the same text with them in a
 * LogCode.Bound. The constants do no formatting themselves, so the text alone sets how many
 * arguments a caller must pass. For example, SHOULD_BE_POSITIVE_INT needs two: the value's name
 * and the refused value.
 */
package com.esri.arcgis.discovery.admin.rest;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Log and error codes of the admin REST API; {0}, {1}... are filled by params(...).
 */
public enum AdminRestLogCode implements LogCode
{
  /**
   * The constants stand in character order of their names, with underscore sorting after letters.
   * This one has no placeholder, so it is used as is through message().
   */
  AUTHORIZATION_FAILED("The user is not authorized to perform this operation."),
  AUTHORIZATION_FAILED_FOR_RESOURCE("The user is not authorized to access the resource {0}."),
  AUTH_FAIL_PRIVILEGES("The user does not have the privileges needed to administer or publish."),
  BAD_REQUEST("The request is not valid."),
  /**
   * {0} takes the name of the value, and the text speaks of an empty value whatever the constant's
   * name says.
   */
  CANNOT_BE_NULL("{0} must not be empty."),
  CANNOT_CREATE_CLUSTER_OPTIMIZED_MODE("A cluster cannot be created while the site runs in optimized cluster mode."),
  CANNOT_DELETE_CLUSTER_OPTIMIZED_MODE("A cluster cannot be deleted while the site runs in optimized cluster mode."),
  CANNOT_DELETE_DEFAULT_CERT("The default certificate cannot be deleted."),
  CANNOT_ENABLE_SINGLE_CLUSTER_CONFIG("The single cluster configuration cannot be enabled while the site has more than one cluster."),
  CANNOT_FIND_ROOT_CA("The root certificate authority of the certificate could not be found."),
  CERTIFICATE_NOT_FOUND("The certificate was not found."),
  CLIENT_TYPE_ID_INVALID("The client type or client id of the token request is not valid."),
  CLUSTER_INFO_NULL("The cluster information is missing."),
  CONFIGURED_STATE_SHOULD_BE_STARTED_OR_STOPPED("The configured state must be STARTED or STOPPED."),
  COULD_NOT_CLEAR_REST_CACHE("The REST handler cache could not be cleared."),
  ERROR_REGISTERING_DATASPACE_ITEM("The data item {0} could not be registered."),
  ERROR_UNREGISTERING_DATASPACE_ITEM("The data item {0} could not be unregistered."),
  ERROR_VALIDATING_DATASPACE_ITEM("The data item {0} could not be validated."),
  EXPIRATION_TIME_INVALID("The expiration time is not a valid number of minutes."),
  IDENTITY_STORE_NOT_REACHED("The identity store could not be reached with the given configuration."),
  INVALID_CERTIFICATE_FILENAME("The certificate file name is not valid."),
  INVALID_CREDENTIALS("The user name or password is not valid."),
  INVALID_DATASPACE_ITEM_TYPE("A data item type in the request {0} is not valid."),
  INVALID_REDIRECT_PARAM("The redirect parameter is not a valid address."),
  INVALID_SERVER_MACHINE_LOCALHOST("A server machine cannot be registered under the name localhost."),
  INVALID_VALUE("The value of {0} is not valid."),
  /**
   * This is a log line rather than an error. The first argument follows "Request from" and the
   * second is the header text.
   */
  IP_INFO("Request from {0} with headers: {1}"),
  ITEM_NOT_FOUND("The data item was not found."),
  KML_DOC_EXISTS("A KML document named {0} already exists."),
  LOG_LOCATION_INVALID("The log location {0} is not valid."),
  METRIC_INFO_NULL("The metric information is missing."),
  MISSING_ADMIN_PROPERTIES_FILE("The admin properties file {0} could not be found."),
  MISSING_FOLDER_INFO("The folder information is missing."),
  MISSING_PART_NUMBER("The part number of the upload is missing."),
  MISSING_REQUIRED_PARAMETER("The required parameter {0} is missing."),
  MISSING_SERVER_MACHINE_INFO("The server machine information is missing."),
  MISSING_SERVICE_INFO("The service information is missing."),
  MUST_BE_MULITPART("The request must be a multipart request."),
  NOT_A_VALID_NUMBER("{0} is not a valid number."),
  NO_FILE_FOR_UPLOAD_PART("The request holds no file for the upload part."),
  NO_IP_INFO("The request holds no client address information."),
  OBJECT_NOT_SET("The {0} object was not set on the request."),
  PARAMETER_INVALID("The parameter {0} is not valid."),
  POSSIBLE_CSRF_ATTACK("A request was refused because its cross-site request forgery token is missing or wrong."),
  REGISTER_DATA_SOURCE_ONLY_ON_SEARCH_SERVICE("Data sources can only be registered with a search service."),
  RESOURCE_NOT_FOUND_EXCEPTION("The resource {0} was not found."),
  RESPONSE_NOT_SET("The {0} response was not set on the request."),
  /**
   * The service name goes first and its type second; swapped arguments would print them in the
   * wrong places.
   */
  SERVICE_CONFIG_NOT_FOUND("The configuration of service {0} of type {1} was not found."),
  SERVICE_FAILED_TO_START("The service failed to start."),
  SERVICE_STARTED_WITH_ERRORS("The service started with errors."),
  SHORT_LONG_TIMEOUT_INVALID("The short token timeout must not be longer than the long token timeout."),
  /**
   * The name comes first and the allowed values second; for example, params("state", "STARTED,
   * STOPPED").
   */
  SHOULD_BE_ONE_OF("{0} must be one of {1}."),
  /**
   * For example, params("timeout", -5) stands for "timeout must be a positive integer, not -5."
   */
  SHOULD_BE_POSITIVE_INT("{0} must be a positive integer, not {1}."),
  TOMCAT_CONTROLLER_CANNOT_BE_INITIALIZED("The web container controller could not be initialized."),
  UNABLE_TO_DECRYPT_REQUEST_PARAMS("The encrypted request parameters could not be decrypted."),
  UNABLE_TO_FIND_DATASPACE_ITEM("No data items could be found for the filter {0}."),
  UNABLE_TO_GET_PUBLIC_KEYS("The public keys of the site could not be read."),
  UNSUPPORTED_RESPONSE_FORMAT("The response format {0} is not supported by this resource."),
  USERS_DO_NOT_EXIST("One or more of the users do not exist."),
  USER_DOES_NOT_EXIST("The user does not exist."),
  USER_NAME_ALREADY_EXISTS("A user with this name already exists."),
  USE_JSON_IN_PARAMETER("The parameter {0} must hold JSON."),
  VALUE_CANNOT_BE_EMPTY("The value must not be empty."),
  /**
   * This last constant ends the list with a semicolon, so new constants go before it or take over
   * the semicolon.
   */
  WARNING_SERVER_DIR_PATH_IS_SHARED("The server directory path {0} is also used by another server directory.");

  /**
   * This is the raw text with its {n} placeholders unfilled, fixed when the enum is loaded and the
   * constant's only state.
   */
  private final String text;

  AdminRestLogCode(String text)
  {
    this.text = text;
  }

  /**
   * Each call builds a new LogCode.Bound instead of storing the arguments, so the shared constant
   * never holds one caller's values.
   */
  public LogCode params(Object... params)
  {
    return new LogCode.Bound(text, params);
  }

  /**
   * This returns the declared text with any {n} left in, so INVALID_VALUE.message() still reads
   * "The value of {0} is not valid."; to fill placeholders, call params(...) first.
   */
  public String message()
  {
    return text;
  }
}
