// Stand-in for the GIS server platform: the service handler servlets the web services dispatcher forwards to.
package com.esri.arcgis.discovery.wsh.stub;

import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.WSRequest;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/** Answers with what the dispatcher handed it: folder, service, type and operation of the request, as JSON. */
public class ServiceHandlerServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    WSRequest ws = (WSRequest) request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);
    JSONObject json = new JSONObject();
    json.put("folder", ws.getFolderName());
    json.put("service", value(ws.getServiceName()));
    json.put("type", ws.getRequestType().toString());
    json.put("operation", value(ws.getOperation()));
    response.setContentType("application/json;charset=UTF-8");
    response.getWriter().write(json.toString());
  }

  private static Object value(String s) {
    return s == null ? JSONObject.NULL : s;
  }
}
