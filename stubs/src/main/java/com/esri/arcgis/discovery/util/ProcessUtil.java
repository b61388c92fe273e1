// Stand-in for the GIS server platform: writes this process's id to a file.
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ProcessUtil {

  /** Writes the pid to <dir>/<name>.pid; a null name means "server". */
  public static void writePidFile(String name, String dir) throws IOException {
    File f = new File(dir, (name == null ? "server" : name) + ".pid");
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.UTF_8));
  }
}
