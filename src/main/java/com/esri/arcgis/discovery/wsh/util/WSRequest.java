package com.esri.arcgis.discovery.wsh.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A web services request parsed from its path within the web app:
 * <ul>
 * <li>{@code /} or {@code /<folder...>}: CATALOG of the root folder or of that folder;</li>
 * <li>{@code /admin[/<operation...>]}: ADMIN;</li>
 * <li>{@code [/<folder...>]/<service>/<Type>[/<operation...>]}: the service type the Type segment names (MapServer,
 * GPServer...), services of the root folder having no folder segment;</li>
 * <li>{@code [/<folder...>]/<service>/MapServer/tile/<level>/<row>/<col>}: TILE.</li>
 * </ul>
 */
public class WSRequest {
  private String folderName = "";
  private String serviceName;
  private WSRequestType serviceType;
  private WSRequestType requestType = WSRequestType.CATALOG;
  private String operation;
  private int[] tile;

  public WSRequest(HttpServletRequest request, ServletContext servletCtx) {
    String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
    List<String> segments = new ArrayList<String>();
    for (String segment : path.split("/")) {
      if (!segment.isEmpty()) {
        segments.add(segment);
      }
    }
    if (!segments.isEmpty() && segments.get(0).equalsIgnoreCase("admin")) {
      requestType = WSRequestType.ADMIN;
      operation = operation(segments, 1);
      return;
    }
    for (int i = 1; i < segments.size(); i++) {
      WSRequestType type = WSRequestType.fromPathName(segments.get(i));
      if (type != null) {
        folderName = join(segments, 0, i - 1);
        serviceName = segments.get(i - 1);
        serviceType = type;
        requestType = type;
        operation = operation(segments, i + 1);
        if (type == WSRequestType.MAPSERVER && segments.size() == i + 5 && segments.get(i + 1).equals("tile")
            && String.join("", segments.subList(i + 2, i + 5)).matches("\\d+")) {
          requestType = WSRequestType.TILE;
          tile = new int[3];
          for (int t = 0; t < 3; t++) {
            tile[t] = Integer.parseInt(segments.get(i + 2 + t));
          }
        }
        return;
      }
    }
    folderName = join(segments, 0, segments.size());
  }

  private static String join(List<String> segments, int from, int to) {
    return String.join("/", segments.subList(from, to));
  }

  private static String operation(List<String> segments, int from) {
    return from < segments.size() ? join(segments, from, segments.size()) : null;
  }

  /** The folder's name, "" for the root folder. */
  public String getFolderName() {
    return folderName;
  }

  /** The service's name, null for CATALOG and ADMIN requests. */
  public String getServiceName() {
    return serviceName;
  }

  /** The type of the service (MAPSERVER for a TILE request), null for CATALOG and ADMIN requests. */
  public WSRequestType getServiceType() {
    return serviceType;
  }

  public WSRequestType getRequestType() {
    return requestType;
  }

  /** The path after the type segment (after admin for ADMIN), null when there is none. */
  public String getOperation() {
    return operation;
  }

  /** The level, row and column of a TILE request, null for other requests. */
  public int[] getTile() {
    return tile;
  }
}
