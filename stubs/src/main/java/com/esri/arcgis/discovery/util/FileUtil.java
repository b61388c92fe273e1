// Stand-in for the GIS server platform: file helpers.
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FileUtil {

  /** A resource of the class path, looked up by the current web app's loader, then the class's. */
  public static InputStream getFileResourceAsStream(Class<?> cls, String name) {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    InputStream in = loader == null ? null : loader.getResourceAsStream(name.replaceFirst("^/", ""));
    return in != null ? in : cls.getResourceAsStream(name);
  }

  public static String readFileAsString(String path) throws IOException {
    return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
  }

  /** The text after the last dot of the file name, or "" if it has none. */
  public static String getFileExtension(String fileName) {
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }

  /** Copies the input to the output and closes the input. */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    try (InputStream i = in) {
      i.transferTo(out);
    }
  }
}
