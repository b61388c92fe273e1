/*
 * Fixed English texts for the web services handler's log and error messages. params(...) pairs a
 * text with its values in a LogCode.Bound, and message() returns the bare text with placeholders
 * left in.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.logging.LogCode;

/** Log codes of the web services handler; {n} in a text stands for the n-th parameter. */
public enum WshLogCode implements LogCode {
  UNCONFIGURED_AGS_SITE("The server site is not configured yet, or its administration cannot be reached."),
  FOLDER_NOT_FOUND("The folder '{0}' does not exist."),
  /**
   * The arguments are level, row, column and then service name, in the order TileHandler passes
   * them.
   */
  TILE_NOT_FOUND("The tile {0}/{1}/{2} of service '{3}' is not in its tile cache."),
  INVALID_TOKEN("The token is invalid or has expired."),
  TOKEN_REQUIRED("A token is required to access '{0}'."),
  ACCESS_DENIED("The user '{0}' is not permitted to access '{1}'.");

  private final String text;

  WshLogCode(String text) {
    this.text = text;
  }

  public LogCode params(Object... params) {
    return new LogCode.Bound(text, params);
  }

  public String message() {
    return text;
  }
}
