// Stand-in for the GIS server platform: string normalization.
package com.esri.arcgis.discovery.util;

import java.util.Locale;

public final class StringUtil {

  public enum NormalizationType { UPPER, LOWER }

  public static final NormalizationType UPPER = NormalizationType.UPPER;

  /** The trimmed text in upper or lower case (locale independent); null stays null. */
  public static String normalize(String s, NormalizationType type) {
    if (s == null) {
      return null;
    }
    s = s.trim();
    return type == NormalizationType.UPPER ? s.toUpperCase(Locale.ROOT) : s.toLowerCase(Locale.ROOT);
  }
}
