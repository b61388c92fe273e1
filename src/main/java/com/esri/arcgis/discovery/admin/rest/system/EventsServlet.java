/*
 * Lists all system events in the requested response format. init keeps the SystemManager; each
 * request then fetches every event and, by format, passes them to EventWriter for an RSS or Atom
 * string, to Event.toJSON for the JSON formats, or as the raw array to a view for HTML, storing
 * the result in a request attribute. Any other format raises a ResponseFormatException, and every
 * failure reaches the container as a ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormatException;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.Event;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventsServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  /**
   * Set once in init and then shared by all concurrent requests.
   */
  private SystemManager     systemManager    = null;

  public EventsServlet()
  {
  }

  @Override
  public void init(ServletConfig servletConfig)
    throws ServletException
  {
    super.init(servletConfig);
    try
    {
      systemManager = SiteManager.getInstance().getSystemManager();
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
  }

  protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    try
    {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      // Events are fetched before the format is checked, so an unsupported format still pays for
      // the lookup.
      Event[] events = systemManager.getAllEvents();

      switch (adminRequest.getResponseFormat())
      {
        case RSS:
          // The fully qualified request URL becomes the feed's link.
          String rssEvents = EventWriter.convertToRssString(events,
                                                            adminRequest.getFQRequestURL());
          request.setAttribute(
                               RequestScopeAttributes.RSS_RESPONSE_STRING,
                               rssEvents);
          break;
        case ATOM:
          String atomEvents = EventWriter.convertToAtomString(events,
                                                              adminRequest.getFQRequestURL());
          request.setAttribute(
                               RequestScopeAttributes.ATOM_RESPONSE_STRING,
                               atomEvents);
          break;
        // JSONP, JSON and PJSON all share one JSON object; how each format is written out is not
        // decided here.
        case JSONP:
        case JSON:
        case PJSON:
          JSONObject jsonEvents = Event.toJSON(events);
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
                               jsonEvents);
          break;
        case HTML:
          request.setAttribute(RequestScopeAttributes.ARRAY_OF_EVENTS,
                               events);
          // HTML is the only case that forwards; the others just set an attribute and return.
          getServletContext().getRequestDispatcher(viewPath).forward(request,
                                         response);
          break;
        default:
          // The error message is filled in with the format that no case handled.
          throw new ResponseFormatException(AdminRestLogCode.UNSUPPORTED_RESPONSE_FORMAT.params(adminRequest.getResponseFormat()).message());

      }
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
  }

  /**
   * Decoded once when the class loads and used for every HTML forward.
   */
  private static final String viewPath;

  static
  {
    viewPath = decode("");
  }

  // XORs each character with a repeating five-value key
  private static String decode(String encoded)
  {
    // Index 9 uses key slot 9 % 5 = 4, key 51; the result is interned.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 4;
          break;
        case 1:
          key = 29;
          break;
        case 2:
          key = 110;
          break;
        case 3:
          key = 83;
          break;
        default:
          key = 51;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
