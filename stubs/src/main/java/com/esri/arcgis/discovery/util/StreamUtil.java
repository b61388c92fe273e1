// Stand-in for the GIS server platform: stream helpers.
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class StreamUtil {

  /** Reads the stream to its end and closes it. */
  public static byte[] readBytesFromStream(InputStream in) throws IOException {
    try (InputStream i = in) {
      return i.readAllBytes();
    }
  }

  /** Reads the stream to its end as UTF-8 text and closes it. */
  public static String readStringFromStream(InputStream in) throws IOException {
    return new String(readBytesFromStream(in), StandardCharsets.UTF_8);
  }

  public static void writeBytesToStream(byte[] bytes, OutputStream out) throws IOException {
    out.write(bytes);
    out.flush();
  }

  /** Copies the input to the output and closes the input. */
  public static void writeToStream(InputStream in, OutputStream out) throws IOException {
    FileUtil.copy(in, out);
    out.flush();
  }
}
