/*
 * Serves one map tile straight from disk. It reads the WSRequest parsed earlier from the request
 * attribute and looks the service up through the admin client. It then lists the <level>/<row>
 * folder under the service's cache directory and streams the first file returned whose name starts
 * with the column and a dot. A missing service, cache directory, folder or file gives a 404 with
 * TILE_NOT_FOUND.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.WSRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers tile requests from the service's tile cache folder, where the tile of a level, row and column is the file
 * {@code <level>/<row>/<col>.<image type>}.
 */
public final class TileHandler {

  private TileHandler() {
  }

  public static void handleTileRequest(HttpServletRequest request, HttpServletResponse response,
      AdminClient adminClient) throws IOException, AdminClientException {
    // The attribute must already hold a TILE request, because for other requests getTile() is null
    // and tile[0] fails below.
    WSRequest ws = (WSRequest) request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);
    int[] tile = ws.getTile();
    Service service = adminClient.getService(ws.getFolderName(), ws.getServiceName(),
        ws.getServiceType().getPathName());
    File[] files = null;
    if (service != null && service.getCacheDir() != null) {
      // The dot keeps column 7 from matching 70.png: for tile 3/5/7 only names starting "7." in
      // folder 3/5 qualify, whatever their image extension.
      String prefix = tile[2] + ".";
      File rowDir = new File(service.getCacheDir(), tile[0] + File.separator + tile[1]);
      // listFiles returns null when the row folder does not exist, which the next check handles
      // the same as finding no match.
      files = rowDir.listFiles((dir, name) -> name.startsWith(prefix));
    }
    if (files == null || files.length == 0) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND,
          WshLogCode.TILE_NOT_FOUND.params(tile[0], tile[1], tile[2], ws.getServiceName()).message());
      return;
    }
    // The type comes from the servlet context's mapping of the file extension, for example 7.png
    // gives image/png.
    response.setContentType(request.getServletContext().getMimeType(files[0].getName()));
    response.setContentLength((int) files[0].length());
    Files.copy(files[0].toPath(), response.getOutputStream());
  }
}
