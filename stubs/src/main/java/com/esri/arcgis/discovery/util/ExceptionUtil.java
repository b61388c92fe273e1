// Stand-in for the GIS server platform: looks through the cause chain of exceptions.
package com.esri.arcgis.discovery.util;

public final class ExceptionUtil {

  /** The first throwable of the given type in the cause chain of t, or null. */
  public static <T extends Throwable> T getContained(Throwable t, Class<T> type) {
    for (int depth = 0; t != null && depth < 100; t = t.getCause(), depth++) {
      if (type.isInstance(t)) {
        return type.cast(t);
      }
    }
    return null;
  }

  public static boolean contains(Throwable t, Class<? extends Throwable> type) {
    return getContained(t, type) != null;
  }

  /** The message without the leading class names that wrapping puts before it; null if none. */
  public static String stripExceptionString(Throwable t) {
    String m = t.getLocalizedMessage();
    return m == null ? null : m.replaceFirst("^(([\\w$]+\\.)+[\\w$]+: )+", "");
  }
}
