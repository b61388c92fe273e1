// Stand-in for the GIS server platform: checks of request values.
package com.esri.arcgis.discovery.util;

public final class Validator {

  public static boolean validateInteger(String s) {
    try {
      Integer.parseInt(s.trim());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /** Whether the text is a whole number that is not negative; no text (null) passes. */
  public static boolean validatePositiveInteger(String s) {
    return s == null || validateInteger(s) && Integer.parseInt(s.trim()) >= 0;
  }

  public static boolean validatePositiveInteger(int i) {
    return i >= 0;
  }

  public static boolean validatePositiveLong(long l) {
    return l >= 0;
  }

  /** Whether the text holds no white space. */
  public static boolean validateSpace(String s) {
    return !s.matches(".*\\s.*");
  }

  /** Letters, digits and . _ @ - only, at least one. */
  public static boolean validateUsername(String s) {
    return s != null && s.matches("[\\w.@-]+");
  }

  public static boolean validatePassword(String s) {
    return s != null && !s.isEmpty();
  }
}
