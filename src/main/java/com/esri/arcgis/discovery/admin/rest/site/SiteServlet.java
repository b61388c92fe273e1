package com.esri.arcgis.discovery.admin.rest.site;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.WebServerState;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.rest.util.TomcatController;
import com.esri.arcgis.discovery.admin.rest.util.TomcatControllerFactory;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.site.ExportFormat;
import com.esri.arcgis.discovery.admin.site.ImportOpException;
import com.esri.arcgis.discovery.admin.site.ImportOpMsg;
import com.esri.arcgis.discovery.admin.site.ImportSiteOpResult;
import com.esri.arcgis.discovery.admin.site.SiteInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.Validator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Overrides service directly, so GET, POST and every other HTTP method pass through the same
 * routing; each operation method decides for itself, mostly through postOnlyOperation, how to
 * treat the method it was called with.
 */
public class SiteServlet extends HttpServlet implements Servlet
{
  private static final long serialVersionUID = 1L;
  /**
   * Numeric site version, copied from SiteInfo in init and reported in the root JSON listing; it
   * stays 0.0 until init runs.
   */
  private double currentVersion = 0.0D;
  /**
   * Version text from SiteInfo, reported next to the numeric version in the root listing.
   */
  private String currentVersionString = null;
  /**
   * Singleton obtained in init; every routing decision and operation reads site state through it,
   * so service needs init to have run first.
   */
  private SiteManager siteManager = null;
  // string table, decoded once when the class is loaded
  private static final String[] strings;

  /**
   * Fills the table through a loop that acts as a state machine: each pass of the labeled loop
   * takes one literal, XORs every character with a key that repeats in a five-position cycle,
   * interns the result and stores it, and the switch then chooses the next slot and step.
   */
  static
  {
    // 109 slots, indexes 0 to 108; the last case writes slot 108 before the table is published.
    String[] table = new String[109];
    int index = 0;
    String literal = "";
    // Starting at -1 sends the first decoded string through the default case, which stores slot 0
    // and moves on to step 0.
    int step = -1;
    decode: while (true) {
      int current = step;
      char[] chars = literal.toCharArray();
      int length = chars.length;
      int position = 0;
      int end = length;
      // checked switches the inner loop between two phases: when true the loop tests whether every
      // character has been processed, when false it transforms the character at position.
      boolean checked = length > 1;
      while (true) {
        if (!checked) {
          int slot = position;
          while (true) {
            char original = chars[slot];
            int key;
            // The key depends only on the character's position modulo 5, so positions 0, 5 and 10
            // share a key, as do 1, 6 and 11, and so on.
            switch (position % 5)
            {
            case 0:
              key = 105;
              break;
            case 1:
              key = 68;
              break;
            case 2:
              key = 59;
              break;
            case 3:
              key = 92;
              break;
            default:
              key = 45;
            }
            // Each character is transformed exactly once, in order from position 0 upward.
            chars[slot] = (char)(original ^ key);
            position++;
            // For any literal with at least one character end is non-zero, so this exits after one
            // character and returns control to the completion test.
            if (end != 0) {
              break;
            }
            slot = end;
          }
          checked = true;
          continue;
        }
        // Once position reaches the literal's length every character has been transformed; the
        // text is interned and the switch on the step that was current when this pass began
        // decides where it goes.
        if (end <= position) {
          String decoded = new String(chars).intern();
          // Case k stores into slot k + 1, then moves to slot k + 2 and step k + 1; for example
          // step 0 stores slot 1, then step 1 stores slot 2, and so on up to step 107.
          switch (current)
          {
          case 0:
            table[index] = decoded;
            index = 2;
            literal = "";
            step = 1;
            continue decode;
          case 1:
            table[index] = decoded;
            index = 3;
            literal = "";
            step = 2;
            continue decode;
          case 2:
            table[index] = decoded;
            index = 4;
            literal = "";
            step = 3;
            continue decode;
          case 3:
            table[index] = decoded;
            index = 5;
            literal = "";
            step = 4;
            continue decode;
          case 4:
            table[index] = decoded;
            index = 6;
            literal = "";
            step = 5;
            continue decode;
          case 5:
            table[index] = decoded;
            index = 7;
            literal = "";
            step = 6;
            continue decode;
          case 6:
            table[index] = decoded;
            index = 8;
            literal = "";
            step = 7;
            continue decode;
          case 7:
            table[index] = decoded;
            index = 9;
            literal = "";
            step = 8;
            continue decode;
          case 8:
            table[index] = decoded;
            index = 10;
            literal = "";
            step = 9;
            continue decode;
          case 9:
            table[index] = decoded;
            index = 11;
            literal = "";
            step = 10;
            continue decode;
          case 10:
            table[index] = decoded;
            index = 12;
            literal = "";
            step = 11;
            continue decode;
          case 11:
            table[index] = decoded;
            index = 13;
            literal = "";
            step = 12;
            continue decode;
          case 12:
            table[index] = decoded;
            index = 14;
            literal = "";
            step = 13;
            continue decode;
          case 13:
            table[index] = decoded;
            index = 15;
            literal = "";
            step = 14;
            continue decode;
          case 14:
            table[index] = decoded;
            index = 16;
            literal = "";
            step = 15;
            continue decode;
          case 15:
            table[index] = decoded;
            index = 17;
            literal = "";
            step = 16;
            continue decode;
          case 16:
            table[index] = decoded;
            index = 18;
            literal = "";
            step = 17;
            continue decode;
          case 17:
            table[index] = decoded;
            index = 19;
            literal = "";
            step = 18;
            continue decode;
          case 18:
            table[index] = decoded;
            index = 20;
            literal = "";
            step = 19;
            continue decode;
          case 19:
            table[index] = decoded;
            index = 21;
            literal = "";
            step = 20;
            continue decode;
          case 20:
            table[index] = decoded;
            index = 22;
            literal = "";
            step = 21;
            continue decode;
          case 21:
            table[index] = decoded;
            index = 23;
            literal = "";
            step = 22;
            continue decode;
          case 22:
            table[index] = decoded;
            index = 24;
            literal = "";
            step = 23;
            continue decode;
          case 23:
            table[index] = decoded;
            index = 25;
            literal = "";
            step = 24;
            continue decode;
          case 24:
            table[index] = decoded;
            index = 26;
            literal = "";
            step = 25;
            continue decode;
          case 25:
            table[index] = decoded;
            index = 27;
            literal = "";
            step = 26;
            continue decode;
          case 26:
            table[index] = decoded;
            index = 28;
            literal = "";
            step = 27;
            continue decode;
          case 27:
            table[index] = decoded;
            index = 29;
            literal = "";
            step = 28;
            continue decode;
          case 28:
            table[index] = decoded;
            index = 30;
            literal = "";
            step = 29;
            continue decode;
          case 29:
            table[index] = decoded;
            index = 31;
            literal = "";
            step = 30;
            continue decode;
          case 30:
            table[index] = decoded;
            index = 32;
            literal = "";
            step = 31;
            continue decode;
          case 31:
            table[index] = decoded;
            index = 33;
            literal = "";
            step = 32;
            continue decode;
          case 32:
            table[index] = decoded;
            index = 34;
            literal = "";
            step = 33;
            continue decode;
          case 33:
            table[index] = decoded;
            index = 35;
            literal = "";
            step = 34;
            continue decode;
          case 34:
            table[index] = decoded;
            index = 36;
            literal = "";
            step = 35;
            continue decode;
          case 35:
            table[index] = decoded;
            index = 37;
            literal = "";
            step = 36;
            continue decode;
          case 36:
            table[index] = decoded;
            index = 38;
            literal = "";
            step = 37;
            continue decode;
          case 37:
            table[index] = decoded;
            index = 39;
            literal = "";
            step = 38;
            continue decode;
          case 38:
            table[index] = decoded;
            index = 40;
            literal = "";
            step = 39;
            continue decode;
          case 39:
            table[index] = decoded;
            index = 41;
            literal = "";
            step = 40;
            continue decode;
          case 40:
            table[index] = decoded;
            index = 42;
            literal = "";
            step = 41;
            continue decode;
          case 41:
            table[index] = decoded;
            index = 43;
            literal = "";
            step = 42;
            continue decode;
          case 42:
            table[index] = decoded;
            index = 44;
            literal = "";
            step = 43;
            continue decode;
          case 43:
            table[index] = decoded;
            index = 45;
            literal = "";
            step = 44;
            continue decode;
          case 44:
            table[index] = decoded;
            index = 46;
            literal = "";
            step = 45;
            continue decode;
          case 45:
            table[index] = decoded;
            index = 47;
            literal = "";
            step = 46;
            continue decode;
          case 46:
            table[index] = decoded;
            index = 48;
            literal = "";
            step = 47;
            continue decode;
          case 47:
            table[index] = decoded;
            index = 49;
            literal = "";
            step = 48;
            continue decode;
          case 48:
            table[index] = decoded;
            index = 50;
            literal = "";
            step = 49;
            continue decode;
          case 49:
            table[index] = decoded;
            index = 51;
            literal = "";
            step = 50;
            continue decode;
          case 50:
            table[index] = decoded;
            index = 52;
            literal = "";
            step = 51;
            continue decode;
          case 51:
            table[index] = decoded;
            index = 53;
            literal = "";
            step = 52;
            continue decode;
          case 52:
            table[index] = decoded;
            index = 54;
            literal = "";
            step = 53;
            continue decode;
          case 53:
            table[index] = decoded;
            index = 55;
            literal = "";
            step = 54;
            continue decode;
          case 54:
            table[index] = decoded;
            index = 56;
            literal = "";
            step = 55;
            continue decode;
          case 55:
            table[index] = decoded;
            index = 57;
            literal = "";
            step = 56;
            continue decode;
          case 56:
            table[index] = decoded;
            index = 58;
            literal = "";
            step = 57;
            continue decode;
          case 57:
            table[index] = decoded;
            index = 59;
            literal = "";
            step = 58;
            continue decode;
          case 58:
            table[index] = decoded;
            index = 60;
            literal = "";
            step = 59;
            continue decode;
          case 59:
            table[index] = decoded;
            index = 61;
            literal = "";
            step = 60;
            continue decode;
          case 60:
            table[index] = decoded;
            index = 62;
            literal = "";
            step = 61;
            continue decode;
          case 61:
            table[index] = decoded;
            index = 63;
            literal = "";
            step = 62;
            continue decode;
          case 62:
            table[index] = decoded;
            index = 64;
            literal = "";
            step = 63;
            continue decode;
          case 63:
            table[index] = decoded;
            index = 65;
            literal = "";
            step = 64;
            continue decode;
          case 64:
            table[index] = decoded;
            index = 66;
            literal = "";
            step = 65;
            continue decode;
          case 65:
            table[index] = decoded;
            index = 67;
            literal = "";
            step = 66;
            continue decode;
          case 66:
            table[index] = decoded;
            index = 68;
            literal = "";
            step = 67;
            continue decode;
          case 67:
            table[index] = decoded;
            index = 69;
            literal = "";
            step = 68;
            continue decode;
          case 68:
            table[index] = decoded;
            index = 70;
            literal = "";
            step = 69;
            continue decode;
          case 69:
            table[index] = decoded;
            index = 71;
            literal = "";
            step = 70;
            continue decode;
          case 70:
            table[index] = decoded;
            index = 72;
            literal = "";
            step = 71;
            continue decode;
          case 71:
            table[index] = decoded;
            index = 73;
            literal = "";
            step = 72;
            continue decode;
          case 72:
            table[index] = decoded;
            index = 74;
            literal = "";
            step = 73;
            continue decode;
          case 73:
            table[index] = decoded;
            index = 75;
            literal = "";
            step = 74;
            continue decode;
          case 74:
            table[index] = decoded;
            index = 76;
            literal = "";
            step = 75;
            continue decode;
          case 75:
            table[index] = decoded;
            index = 77;
            literal = "";
            step = 76;
            continue decode;
          case 76:
            table[index] = decoded;
            index = 78;
            literal = "";
            step = 77;
            continue decode;
          case 77:
            table[index] = decoded;
            index = 79;
            literal = "";
            step = 78;
            continue decode;
          case 78:
            table[index] = decoded;
            index = 80;
            literal = "";
            step = 79;
            continue decode;
          case 79:
            table[index] = decoded;
            index = 81;
            literal = "";
            step = 80;
            continue decode;
          case 80:
            table[index] = decoded;
            index = 82;
            literal = "";
            step = 81;
            continue decode;
          case 81:
            table[index] = decoded;
            index = 83;
            literal = "";
            step = 82;
            continue decode;
          case 82:
            table[index] = decoded;
            index = 84;
            literal = "";
            step = 83;
            continue decode;
          case 83:
            table[index] = decoded;
            index = 85;
            literal = "";
            step = 84;
            continue decode;
          case 84:
            table[index] = decoded;
            index = 86;
            literal = "";
            step = 85;
            continue decode;
          case 85:
            table[index] = decoded;
            index = 87;
            literal = "";
            step = 86;
            continue decode;
          case 86:
            table[index] = decoded;
            index = 88;
            literal = "";
            step = 87;
            continue decode;
          case 87:
            table[index] = decoded;
            index = 89;
            literal = "";
            step = 88;
            continue decode;
          case 88:
            table[index] = decoded;
            index = 90;
            literal = "";
            step = 89;
            continue decode;
          case 89:
            table[index] = decoded;
            index = 91;
            literal = "";
            step = 90;
            continue decode;
          case 90:
            table[index] = decoded;
            index = 92;
            literal = "";
            step = 91;
            continue decode;
          case 91:
            table[index] = decoded;
            index = 93;
            literal = "";
            step = 92;
            continue decode;
          case 92:
            table[index] = decoded;
            index = 94;
            literal = "";
            step = 93;
            continue decode;
          case 93:
            table[index] = decoded;
            index = 95;
            literal = "";
            step = 94;
            continue decode;
          case 94:
            table[index] = decoded;
            index = 96;
            literal = "";
            step = 95;
            continue decode;
          case 95:
            table[index] = decoded;
            index = 97;
            literal = "";
            step = 96;
            continue decode;
          case 96:
            table[index] = decoded;
            index = 98;
            literal = "";
            step = 97;
            continue decode;
          case 97:
            table[index] = decoded;
            index = 99;
            literal = "";
            step = 98;
            continue decode;
          case 98:
            table[index] = decoded;
            index = 100;
            literal = "";
            step = 99;
            continue decode;
          case 99:
            table[index] = decoded;
            index = 101;
            literal = "";
            step = 100;
            continue decode;
          case 100:
            table[index] = decoded;
            index = 102;
            literal = "";
            step = 101;
            continue decode;
          case 101:
            table[index] = decoded;
            index = 103;
            literal = "";
            step = 102;
            continue decode;
          case 102:
            table[index] = decoded;
            index = 104;
            literal = "";
            step = 103;
            continue decode;
          case 103:
            table[index] = decoded;
            index = 105;
            literal = "";
            step = 104;
            continue decode;
          case 104:
            table[index] = decoded;
            index = 106;
            literal = "";
            step = 105;
            continue decode;
          case 105:
            table[index] = decoded;
            index = 107;
            literal = "";
            step = 106;
            continue decode;
          case 106:
            table[index] = decoded;
            index = 108;
            literal = "";
            step = 107;
            continue decode;
          // The final step fills slot 108 and only then assigns the static field, so strings is
          // assigned only after every slot has been written.
          case 107:
            table[index] = decoded;
            strings = table;
            break decode;
          default:
            table[index] = decoded;
            index = 1;
            literal = "";
            step = 0;
            continue decode;
          }
        }
        // Not yet at the end: switch back to the transform phase for the character at position.
        checked = false;
      }
    }
  }

  /**
   * Reads the version values and the SiteManager once per servlet instance; the fields then serve
   * every request without further lookups.
   */
  public void init()
    throws ServletException
  {
    super.init();
    this.currentVersionString = SiteInfo.getInstance().getCurrentVersion();
    this.currentVersion = SiteInfo.getInstance().getCurrentVersionAsDouble();
    this.siteManager = SiteManager.getInstance();
    try {
      Properties properties = (Properties)getServletContext().getAttribute(strings[10]);
    } catch (Exception ignored) {
    }
  }

  /**
   * Every exception, including the not-found one raised for unknown names, is caught at the end
   * and rethrown wrapped in a ServletException, so callers see only that type.
   */
  @Override
protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
    try {
      // The AdminRequest carries the parsed URI tokens, response format, privilege and message
      // list; each operation method calls RequestUtil.getAdminRequest on the request again rather
      // than receiving it as an argument.
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

      // No tokens after the site path means the bare resource: JSON formats get a status object,
      // and any other format is forwarded to one of three views chosen by site state.
      if (adminRequest.getURITokens().size() == 0) {
        switch (adminRequest.getResponseFormat()) {
        case JSON:
        case PJSON:
          JSONObject root = new JSONObject();
          // Configured and ready: list the child resource names, both forms of the version and the
          // value of one request header.
          if (this.siteManager.isSiteConfigured()) {
            if (this.siteManager.isSiteReady()) {
              JSONArray resources = new JSONArray();
              resources.put(strings[66]);
              resources.put(strings[100]);
              resources.put(strings[92]);
              resources.put(strings[54]);
              resources.put(strings[95]);
              resources.put(strings[98]);
              resources.put(strings[103]);
              resources.put(strings[84]);
              resources.put(strings[65]);
              root.put(strings[71], resources);
              root.put(strings[78], this.currentVersion);
              root.put(strings[101], this.currentVersionString);
              root.put(strings[56], request.getHeader(strings[89]));
              // The object is stored as a request attribute rather than written here, so this
              // method sends nothing on the response itself.
              request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, root);
              return;
            }
            // Configured but not ready: report an error status with a single message and code 503
            // in the body.
            JSONArray notReadyMessages = new JSONArray();
            notReadyMessages.put(strings[86]);
            root.put(strings[61], strings[83]);
            root.put(strings[102], notReadyMessages);
            root.put(strings[76], HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            root.put(strings[56], request.getHeader(strings[89]));
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, root);
            return;
          }
          // Not configured at all: the message embeds the fully qualified local host name, and the
          // body carries code 404.
          JSONArray notConfiguredMessages = new JSONArray();
          notConfiguredMessages.put(strings[88] + AGSIPUtil.getFQLocalHost() + strings[72] + strings[91]);
          root.put(strings[61], strings[83]);
          root.put(strings[102], notConfiguredMessages);
          root.put(strings[76], HttpServletResponse.SC_NOT_FOUND);
          root.put(strings[56], request.getHeader(strings[89]));
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, root);
          return;
        default:
          // The same three site states as the JSON branch, each mapped to its own view path.
          if (this.siteManager.isSiteConfigured()) {
            if (this.siteManager.isSiteReady()) {
              getServletContext().getRequestDispatcher(strings[68]).forward(request, response);
              return;
            }getServletContext().getRequestDispatcher(strings[93]).forward(request, response);
            return;
          }getServletContext().getRequestDispatcher(strings[96]).forward(request, response);
          return;
        }
      }
      // The first token names the resource; remove(0) takes it off the list returned by
      // getURITokens.
      String resource = adminRequest.getURITokens().remove(0);

      // Checked before any state test, so this resource is reachable whether the site is ready,
      // being created or not configured.
      if (resource.equalsIgnoreCase(strings[81])) {
        getServletContext().getNamedDispatcher(strings[94]).forward(request, response);
        return;
      }
      // Ready site: the forwarded child resources and the delete, export and import operations are
      // routed only in this state, and the token operation is matched here as well.
      if (this.siteManager.isSiteReady()) {
        adminRequest.getPrivilege();

        // Each name is compared ignoring case and forwarded to a servlet registered under a name
        // from the table; the first match returns.
        if (resource.equalsIgnoreCase(strings[66])) {
          getServletContext().getNamedDispatcher(strings[77]).forward(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[100])) {
          getServletContext().getNamedDispatcher(strings[67]).forward(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[54]))
        {
          getServletContext().getNamedDispatcher(strings[80]).forward(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[98]))
        {
          getServletContext().getNamedDispatcher(strings[85]).forward(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[103]))
        {
          getServletContext().getNamedDispatcher(strings[60]).forward(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[69]))
        {
          getServletContext().getNamedDispatcher(strings[75]).forward(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[90]))
        {
          getServletContext().getNamedDispatcher(strings[58]).forward(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[95]))
        {
          getServletContext().getNamedDispatcher(strings[87]).forward(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[84]))
        {
          getServletContext().getNamedDispatcher(strings[70]).forward(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[65])) {
          getServletContext().getNamedDispatcher(strings[82]).forward(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[59])) {
          getServletContext().getNamedDispatcher(strings[73]).forward(request, response);
          return;
        }
        // From here on the operations run in this servlet instead of being forwarded, and each one
        // produces its own response.
        if (resource.equalsIgnoreCase(strings[12])) {
          operationDeleteSite(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[74])) {
          operationGenerateToken(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[64])) {
          operationExportSite(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[63])) {
          operationImportSite(request, response);
          return;
        }
      }
      else if (!this.siteManager.isSiteBeingCreated()) {
        if (resource.equalsIgnoreCase(strings[79]))
        {
          operationCreateSite(request, response);
          return;
        }
        if (resource.equalsIgnoreCase(strings[57]))
        {
          operationJoinSite(request, response);
          return;
        }
      }
      // Reached for a token request only when the site is not ready, because the ready branch
      // matches the same name and returns.
      if (resource.equalsIgnoreCase(strings[74])) {
        operationGenerateToken(request, response);
        return;
      }
      // On a configured site, a system property that exists and is false blocks this resource with
      // 403; when the property is absent or true, the properties are null, or the site is not
      // configured, the request is forwarded.
      if (resource.equalsIgnoreCase(strings[5]))
      {
        if (this.siteManager.isSiteConfigured())
        {
          JSONObject systemProperties = this.siteManager.getSystemManager().getProperties();
          if ((systemProperties != null) && (systemProperties.has(strings[55])) && (!systemProperties.optBoolean(strings[55])))
          {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, strings[99]);
            return;
          }
        }
        getServletContext().getNamedDispatcher(strings[97]).forward(request, response);
        return;
      }
      // Forwarded in every site state.
      if (resource.equalsIgnoreCase(strings[92]))
      {
        getServletContext().getNamedDispatcher(strings[62]).forward(request, response);
        return;
      }
      // Any other name, and any state-restricted name asked for in the wrong state, ends here.
      AdminMacros.throwResourceNotFoundException(resource);
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * Exports the site as a ZIP and reports where it went. Privileges are compared by numeric value,
   * so anything below ADMINISTER is refused with an AdminException, which service wraps.
   */
  public void operationExportSite(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String viewPath = strings[7];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (adminRequest.getPrivilege().value() < Privilege.ADMINISTER.value())
    {
      throw new AdminException(AdminRestLogCode.AUTH_FAIL_PRIVILEGES.message());
    }if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPath, null)) {
      return;
    }
    try {
      ExportFormat exportFormat = ExportFormat.ZIP;
      // Optional location: when given, the archive is written there and its canonical file path is
      // reported, e.g. location a/b and name c.zip give the canonical form of a/b/c.zip; when
      // absent, exportSite chooses the place and a URL under the request's base URL is reported
      // instead.
      String location = RequestUtil.getParameterIgnoreCase(strings[6], request);
      String exportName = this.siteManager.exportSite(exportFormat, location);
      String exportLocation = null;
      if (exportFormat.equals(ExportFormat.ZIP)) {
        if (location != null)
          exportLocation = new File(location + File.separator + exportName).getCanonicalPath();
        else {
          exportLocation = adminRequest.getFQBaseURL() + strings[8] + exportName;
        }
      }
      // JSON formats return the location under the same parameter name that supplied it; other
      // formats forward to the export view with the location as a request attribute.
      switch (adminRequest.getResponseFormat()) {
      case JSON:
      case PJSON:
        HashMap responseProps = new HashMap();
        responseProps.put(strings[6], exportLocation);
        AdminMacros.setJSONResponseSuccess(responseProps, request);
        break;
      default:
        request.setAttribute(RequestScopeAttributes.EXPORT_LOCATION, exportLocation);
        getServletContext().getRequestDispatcher(viewPath).forward(request, response);
      }
    } catch (AdminException e) {
      // Only AdminException becomes a view message; any other failure propagates to service.
      adminRequest.addMessage(e.getMessage());
      if (!AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath));
    }
  }

  /**
   * Imports a site from a required location, behind the same ADMINISTER check and POST gate as
   * export.
   */
  public void operationImportSite(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    String viewPath = strings[104];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (adminRequest.getPrivilege().value() < Privilege.ADMINISTER.value())
    {
      throw new AdminException(AdminRestLogCode.AUTH_FAIL_PRIVILEGES.message());
    }if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPath, null)) {
      return;
    }
    try {
      String location = RequestUtil.getRequiredParameterIgnoreCase(strings[6], request);

      ImportSiteOpResult importResult = SiteManager.getInstance().importSite(location);
      switch (adminRequest.getResponseFormat()) {
      case JSON:
      case PJSON:
        HashMap responseProps = new HashMap();
        // The whole import result is serialised with toJSON under a single key.
        responseProps.put(strings[105], importResult.toJSON());
        AdminMacros.setJSONResponseSuccess(responseProps, request);
        break;
      default:
        request.setAttribute(RequestScopeAttributes.IMPORT_OP_RESULTS, importResult);
        getServletContext().getRequestDispatcher(viewPath).forward(request, response);
      }

    }
    catch (ImportOpException e)
    {
      // A failed import reports the cause's message, then the rollback's message if a rollback was
      // recorded, then each message in the report in iteration order, and renders them all in one
      // call.
      adminRequest.addMessage(e.getCause().getMessage());
      if (e.getRollback() != null) {
        adminRequest.addMessage(e.getRollback().getMessage());
      }
      if (e.getReport() != null) {
        Iterator resultIterator = e.getReport().getResults().iterator();
        while (resultIterator.hasNext()) {
          ImportOpMsg importOpMsg = (ImportOpMsg)resultIterator.next();
          adminRequest.addMessage(importOpMsg.getMessage());
        }
      }
      if (!AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath));
    }
  }

  /**
   * Reports SiteManager's current key pair: slot 0 of the array is the public key and slot 1 the
   * modulus.
   */
  private void operationGetPublicKey(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    String viewPath = strings[3];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    String[] publicAndModulus = this.siteManager.getPublicAndModulus();
    try
    {
      switch (adminRequest.getResponseFormat()) {
      case JSON:
      case PJSON:
        JSONObject json = new JSONObject();
        // JSON formats get an empty object when no pair is available; the HTML path instead throws
        // UNABLE_TO_GET_PUBLIC_KEYS, which the catch below turns into a message.
        if ((publicAndModulus != null) && (publicAndModulus.length > 0)) {
          json.put(strings[5], publicAndModulus[0]);
          json.put(strings[4], publicAndModulus[1]);
        }
        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
        break;
      default:
        if ((publicAndModulus != null) && (publicAndModulus.length > 0)) {
          request.setAttribute(RequestScopeAttributes.PUBLIC_KEY, publicAndModulus[0]);
          request.setAttribute(RequestScopeAttributes.MODULUS, publicAndModulus[1]);
          getServletContext().getRequestDispatcher(viewPath).forward(request, response);
        } else {
          throw new AdminException(AdminRestLogCode.UNABLE_TO_GET_PUBLIC_KEYS);
        }
      }
    }
    catch (AdminException e)
    {
      adminRequest.addMessage(e.getMessage());
      if (!AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath));
    }
  }

  /**
   * Issues a token, either through web-adaptor header authentication or from username and password
   * parameters, after first working out whether an HTTPS port exists so the sign-in form can show
   * it.
   */
  private void operationGenerateToken(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    String viewPath = strings[39];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    // sslPort is an int from TomcatUtil for the web server's home directory; only the branch for
    // requests without the web-adaptor header reads it.
    String webServerHome = PathFinder.getWebServerHomeDir(false);
    int sslPort = TomcatUtil.isSSLEnabled(webServerHome);
    int httpsPort = -1;
    String webAdaptorHeader = request.getHeader(strings[41]);
    // Request relayed through a registered web adaptor: an unknown adaptor name ends the operation
    // with an exception. If the full request URL starts with the prefix in strings[42], its own
    // port is used, or 443 when the URL gives none; otherwise the adaptor's HTTPS port is used
    // when positive, else -1 remains.
    if (webAdaptorHeader != null)
    {
      WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(webAdaptorHeader);
      if (webAdaptor == null) {
        throw new Exception(strings[48]);
      }
      if (adminRequest.getFQRequestURL().toLowerCase().startsWith(strings[42])) {
        URL requestUrl = new URL(adminRequest.getFQRequestURL());
        httpsPort = requestUrl.getPort() == -1 ? 443 : requestUrl.getPort();
      } else if (webAdaptor.getHttpsPort() > 0) {
        httpsPort = webAdaptor.getHttpsPort();
      } } else {
      // Direct request: a URL whose protocol matches strings[42] uses its own port or 443. An
      // explicit port other than 80 means sslPort is used as is, e.g. port 6080 with sslPort 6443
      // gives 6443; port 80 or no port gives 443 when sslPort is positive, else -1.
      String fqRequestUrl = adminRequest.getFQRequestURL();
      URL requestUrl = new URL(fqRequestUrl);
      if (requestUrl.getProtocol().equalsIgnoreCase(strings[42])) {
        httpsPort = requestUrl.getPort() == -1 ? 443 : requestUrl.getPort();
      } else if ((requestUrl.getPort() != -1) && (requestUrl.getPort() != 80)) {
        httpsPort = sslPort;
      } else {
        httpsPort = sslPort > 0 ? 443 : -1;
      }
    }
    // The form properties carry the flag, plus the port only when it is positive.
    JSONObject sslInfo = new JSONObject();
    if (httpsPort > 0) {
      sslInfo.put(strings[45], true);
      sslInfo.put(strings[47], httpsPort);
    }
    else {
      sslInfo.put(strings[45], false);
    }
    Map formProperties = new HashMap();
    formProperties.put(strings[32], sslInfo);

    // Substring test on the raw query string: it is true when either credential parameter name
    // appears anywhere in it, not only as a whole parameter name.
    boolean credentialsInQuery = false;
    String queryString = request.getQueryString();
    if ((queryString != null) && (queryString.length() > 0) && ((queryString.contains(strings[2])) || (queryString.contains(strings[1]))))
      credentialsInQuery = true;
    boolean skipNui = false;
    Map tokenConfig = null;
    // The token-manager setting strings[49] is read only for the method in strings[52] with
    // credentials in the query; Boolean.parseBoolean leaves skipNui false for anything but true in
    // any letter case.
    if ((credentialsInQuery) && (request.getMethod().equalsIgnoreCase(strings[52]))) {
      tokenConfig = this.siteManager.getConfigStore().getTokenManagerConfig().getAllProperties();
      if (tokenConfig.containsKey(strings[49])) {
        skipNui = Boolean.parseBoolean((String)tokenConfig.get(strings[49]));
      }
    }
    // Unless skipped, the POST gate runs, and credentials in the query string additionally require
    // the token-manager property strings[50] to be true; otherwise a message is queued and sent.
    if (!skipNui) {
      if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPath, formProperties))
      {
        return;
      }
      if (credentialsInQuery) {
        if (tokenConfig == null) {
          tokenConfig = this.siteManager.getConfigStore().getTokenManagerConfig().getAllProperties();
        }
        if ((tokenConfig == null) && (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)))
        {
          return;
        }
        String propertyValue = (String)tokenConfig.get(strings[50]);
        boolean propertyEnabled = false;
        try {
          propertyEnabled = Boolean.valueOf(propertyValue).booleanValue();
        }
        catch (Exception ignored) {
        }
        if (!propertyEnabled) {
          adminRequest.addMessage(strings[31]);
          if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
            return;
          }
        }
      }
    }

    try
    {
      // Header path: when both headers are present and the format is JSON or PJSON,
      // checkWebAdapterAuth is consulted; if it yields a username, a token is issued for the
      // logged-in user with client type strings[35], the header's id and the expiration parameter
      // or the default in strings[34], and returned as JSON.
      String authHeader = RequestUtil.getHeaderIgnoreCase(strings[36], request);
      // The id header under strings[30] is tried first, then the one under strings[35].
      String clientIdHeader = RequestUtil.getHeaderIgnoreCase(strings[30], request);
      if (clientIdHeader == null)
        clientIdHeader = RequestUtil.getHeaderIgnoreCase(strings[35], request);
      if ((authHeader != null) && (clientIdHeader != null) && ((adminRequest.getResponseFormat() == ResponseFormat.JSON) || (adminRequest.getResponseFormat() == ResponseFormat.PJSON)))
      {
        try
        {
          if (adminRequest.checkWebAdapterAuth(request, this.siteManager.getSecurityManager()).username != null) {
            TokenParams tokenParams = new TokenParams();
            tokenParams.setClient(strings[35]);
            tokenParams.setId(clientIdHeader);
            tokenParams.setUsername(adminRequest.getLoggedInUser());
            String expiration = RequestUtil.getParameterIgnoreCase(strings[53], request);
            if (expiration == null) {
              expiration = strings[34];
            }
            tokenParams.setExpires(expiration);
            Token token = SiteManager.getInstance().getAdminTokenManager().generateToken(tokenParams);
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, token.toJSON());
            return;
          }

        }
        catch (Exception e)
        {
          // A failed header check queues a message; if sendMessagesIfNotEmpty sends it the method
          // returns, otherwise control falls through to the parameter path, as it does when the
          // check yields no username.
          adminRequest.addMessage(strings[37] + e.getLocalizedMessage());
          if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
            return;
          }
        }
      }

      // Parameter path: username and password are required, while client, the combined client
      // parameter and expires are optional.
      String username = RequestUtil.getRequiredParameterIgnoreCase(strings[2], request);
      String password = RequestUtil.getRequiredParameterIgnoreCase(strings[1], request);
      String client = RequestUtil.getParameterIgnoreCase(strings[44], request);
      String clientParam = RequestUtil.getParameterIgnoreCase(strings[46], request);
      String expires = RequestUtil.getParameterIgnoreCase(strings[53], request);
      String clientId = null;
      // A combined client parameter overrides client: a strings[33] prefix selects type
      // strings[43] with the id taken from character 3 on, a strings[40] prefix selects
      // strings[30] with the id from character 4 on, and the strings[38] value binds the token to
      // the caller's remote address; anything else is rejected. Without it, a missing client
      // defaults to strings[30], and that type's id parameter becomes required.
      if (clientParam != null)
      {
        if (clientParam.toLowerCase().startsWith(strings[33])) {
          client = strings[43];
          clientId = clientParam.substring(3);
        } else if (clientParam.toLowerCase().startsWith(strings[40])) {
          client = strings[30];
          clientId = clientParam.substring(4);
        } else if (clientParam.equalsIgnoreCase(strings[38])) {
          client = strings[38];
          clientId = request.getRemoteAddr();
        } else {
          throw new Exception(AdminRestLogCode.CLIENT_TYPE_ID_INVALID.message());
        }
      } else if ((client == null) || (client.equalsIgnoreCase(strings[30])))
        clientId = RequestUtil.getRequiredParameterIgnoreCase(strings[30], request);
      else if (client.equalsIgnoreCase(strings[43]))
        clientId = RequestUtil.getRequiredParameterIgnoreCase(strings[43], request);
      else if (client.equalsIgnoreCase(strings[38]))
        clientId = request.getRemoteAddr();
      else
        throw new Exception(AdminRestLogCode.CLIENT_TYPE_ID_INVALID.message());
      // expires is only checked to be a whole number that fits in a long, e.g. 60 passes and 1.5
      // fails; it is passed on as the original text.
      try
      {
        if (expires != null)
          Long.parseLong(expires);
      }
      catch (NumberFormatException e) {
        throw new Exception(AdminRestLogCode.EXPIRATION_TIME_INVALID.message());
      }
      // Continue only when no message has been queued on this request.
      if (!AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        SiteSecurityManager securityManager = this.siteManager.getSecurityManager();
        ConfigStore configStore = securityManager.getConfigStore();
        SecurityConfig securityConfig = securityManager.getSecurityConfig();
        // In web-adaptor authentication mode without direct access, a request that did not come
        // through an adaptor is refused unless the credentials validate as the super user or as
        // the site credentials. A username equal to the super user name or the site key gets
        // INVALID_CREDENTIALS; any other user gets WEB_ADAPTOR_AUTH_ONLY.
        if ((securityConfig.getAuthMode() == AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION) && (!securityConfig.isAllowDirectAccess()) && (!adminRequest.isWebAdaptorRequest()) && (!configStore.validateSuperUser(username, password)) && (!configStore.validateSiteCredentials(username, password)))
        {
          if ((securityManager.getSuperUserName().equalsIgnoreCase(username)) || (configStore.getSiteKey().equalsIgnoreCase(username)))
          {
            adminRequest.addMessage(AdminRestLogCode.INVALID_CREDENTIALS.message());
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
              return;
            }
          }

          adminRequest.addMessage(AgsadminLogCode.WEB_ADAPTOR_AUTH_ONLY.message());
          if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
            return;
          }
        }

        // A null token from the security manager is reported as INVALID_CREDENTIALS.
        Token token = securityManager.generateToken(username, password, client, clientId, expires);
        if (token == null)
        {
          adminRequest.addMessage(AdminRestLogCode.INVALID_CREDENTIALS.message());
          if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
            return;
          }
        }

        String formatParam = RequestUtil.getParameterIgnoreCase("", request);
        ResponseFormat responseFormat = null;
        // A format parameter is upper-cased and turned into a ResponseFormat; an unknown name
        // makes valueOf throw IllegalArgumentException, which is not caught here and reaches
        // service. With no format parameter, the raw token text is written directly with the
        // content type in strings[51].
        if (formatParam != null) {
          responseFormat = ResponseFormat.valueOf(StringUtil.normalize(formatParam, StringUtil.UPPER));
        }
        if (responseFormat == null) {
          response.setContentType(strings[51]);
          response.getWriter().write(token.getTokenString());
        } else
          switch (responseFormat) {
          case JSON:
          case PJSON:
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, token.toJSON());
            break;
          default:
            request.setAttribute(RequestScopeAttributes.TOKEN, token);
            getServletContext().getRequestDispatcher(viewPath).forward(request, response);
          }
      }
    }
    catch (AdminException e) {
      // The AdminException's own HTTP error code is set on the request before the messages are
      // sent.
      adminRequest.addMessage(e.getMessage());
      adminRequest.setResponseErrorCode(e.getHttpErrorCode());
      if (!AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath));
      return;
    }
  }

  // posts the credentials to the parent path of the given admin URL; null when the call fails
  private static JSONObject postCredentials(String adminUrl, String username, String password) {
    Map credentials = new HashMap();
    credentials.put(strings[2], username);
    credentials.put(strings[1], password);

    // Drops the last path segment, so a/b/c becomes a/b, before appending the path in strings[0];
    // a URL with no slash is used whole.
    int lastSlash = adminUrl.lastIndexOf('/');
    String baseUrl = lastSlash > -1 ? adminUrl.substring(0, lastSlash) : adminUrl;
    try {
      return HttpUtil.postPropsToURL(baseUrl + strings[0], credentials, null, null);
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Joins this machine to an existing site, given that site's admin URL and credentials, in two
   * stages: a preparatory call that fetches the remote cluster names for the form, then the join
   * itself.
   */
  private void operationJoinSite(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String viewPath = strings[106];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    Map formProperties = null;
    // The preparatory stage runs only for the method in strings[52] with a non-HTML format.
    if ((request.getMethod().equalsIgnoreCase(strings[52])) && (adminRequest.getResponseFormat() != ResponseFormat.HTML)) {
      try {
        String adminUrl = RequestUtil.getRequiredParameterIgnoreCase(strings[108], request);
        String username = RequestUtil.getRequiredParameterIgnoreCase(strings[2], request);
        String password = RequestUtil.getRequiredParameterIgnoreCase(strings[1], request);
        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath))
          return;
        // The remote URL must answer before the credentials are sent to it.
        if (!HttpUtil.isURLAlive(adminUrl)) {
          throw new Exception(AgsadminLogCode.ADMIN_URL_INACCESSIBLE.params(new Object[] { adminUrl }).message());
        }

        JSONObject loginResult = postCredentials(adminUrl, username, password);

        // The login counts as failed if the reply text contains strings[83] anywhere, or if the
        // reply has no non-empty value under strings[107].
        String loginKey = loginResult.optString(strings[107]);
        if ((loginResult.toString().contains(strings[83])) || (loginKey == null) || (loginKey.length() == 0)) {
          throw new Exception(AgsadminLogCode.INV_LOGIN.params(new Object[] { adminUrl }).message());
        }
        // The key from the login is sent on to list clusters at adminUrl followed by
        // Cluster.CLUSTERS; each cluster's name is collected as text, so a reply listing two
        // clusters gives a two-element array.
        Map clusterQuery = new HashMap();
        clusterQuery.put(strings[107], loginKey);

        JSONObject clustersResult = HttpUtil.postPropsToURL(adminUrl + "" + Cluster.CLUSTERS, clusterQuery, null, null);

        JSONArray clusterNames = new JSONArray();

        if (clustersResult != null) {
          JSONArray clusters = clustersResult.getJSONArray(Cluster.CLUSTERS);
          for (int i = 0; i < clusters.length(); i++) {
            clusterNames.put(clusters.getJSONObject(i).get(Cluster.CLUSTER_NAME).toString());
          }
        } else {
          throw new Exception(AgsadminLogCode.ADMIN_URL_INACCESSIBLE.params(new Object[] { adminUrl }).message());
        }

        formProperties = new HashMap();
        formProperties.put(Cluster.CLUSTERS, new JSONObject().put(Cluster.CLUSTER_NAME, clusterNames));
      } catch (Exception e) {
        adminRequest.addMessage(e.getMessage());
        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath))
          return;
      }
    }
    // The cluster names, when gathered, are handed to the POST gate as form properties.
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPath, formProperties)) {
      return;
    }

    Map responseProps = null;
    try
    {
      String adminUrl = RequestUtil.getRequiredParameterIgnoreCase(strings[108], request);
      String username = RequestUtil.getRequiredParameterIgnoreCase(strings[2], request);
      String password = RequestUtil.getRequiredParameterIgnoreCase(strings[1], request);
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        return;
      }

      // The site URL is this request's full URL minus its last segment, e.g. a/b/c gives a/b.
      int lastSlash = adminRequest.getFQRequestURL().lastIndexOf('/');
      String siteUrl = adminRequest.getFQRequestURL().substring(0, lastSlash);
      // A STARTING state adds strings[22] set to 30 to the JSON success body; any other state
      // sends no extra properties.
      if (this.siteManager.joinSite(adminUrl, username, password, siteUrl) == WebServerState.STARTING) {
        responseProps = new HashMap();
        responseProps.put(strings[22], Integer.valueOf(30));
      }
    }
    catch (AdminException e) {
      // When sendMessagesIfNotEmpty returns false, control continues to the response below.
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        return;
      }
    }
    // HTML clients are redirected to the parent resource; others get a JSON success object.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
      return;
    }
    AdminMacros.setJSONResponseSuccess(responseProps, request);
  }

  /**
   * Deletes the site, then sends three controller requests and clears the admin token cookie. A
   * caller who is not a logged-in admin gets the same not-found error that service raises for an
   * unknown resource name.
   */
  private void operationDeleteSite(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String viewPath = strings[16];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin())
    {
      AdminMacros.throwResourceNotFoundException(strings[12]);
    }
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPath, null))
      return;
    try
    {
      // The site is deleted first; the three processRequest calls follow in a fixed order with the
      // same second argument and the response format's name, and the cookie is reset only after
      // all of them return.
      this.siteManager.deleteSite();

      TomcatController tomcatController = TomcatControllerFactory.getInstance();
      tomcatController.processRequest(strings[11], strings[13], adminRequest.getResponseFormat().toString());

      tomcatController.processRequest(strings[14], strings[13], adminRequest.getResponseFormat().toString());

      tomcatController.processRequest(strings[15], strings[13], adminRequest.getResponseFormat().toString());

      AdminMacros.resetAdminTokenCookie(request, response);
    }
    catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, request);
  }

  /**
   * Creates a new site from administrator credentials and optional JSON descriptions of the config
   * store, server directories, cluster and logging.
   */
  private void operationCreateSite(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String viewPath = strings[21];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    String publicKey = null;
    String modulus = null;
    publicKey = RequestUtil.getParameterIgnoreCase(strings[5], request);
    modulus = RequestUtil.getParameterIgnoreCase(strings[4], request);
    // When the caller supplies both a key and a modulus, they must equal SiteManager's current
    // pair, compared ignoring case; a pair with fewer than two entries makes SiteManager
    // reinitialize and the request fail. These checks throw a plain Exception, which service
    // wraps.
    if ((publicKey != null) && (modulus != null) && (publicKey.length() > 0) && (modulus.length() > 0))
    {
      String[] publicAndModulus = this.siteManager.getPublicAndModulus();
      if (publicAndModulus.length < 2) {
        this.siteManager.reinitialize();
        throw new Exception(strings[20]);
      }
      String currentKey = publicAndModulus[0];
      String currentModulus = publicAndModulus[1];
      if ((!currentKey.equalsIgnoreCase(publicKey)) || (!currentModulus.equalsIgnoreCase(modulus)))
      {
        throw new Exception(strings[20]);
      }
    }
    Map formProperties = null;
    // Non-HTML requests get default form values: the public server directories, the default config
    // store connection, and a single-machine TCP cluster on port 4000 named strings[24], with the
    // local fully qualified host name upper-cased as its machine.
    if (adminRequest.getResponseFormat() != ResponseFormat.HTML)
    {
      ServerDirectory[] publicServerDirs = this.siteManager.getPublicServerDirs(null, false);

      ConfigStoreConnection configStoreConnection = ConfigStoreFactory.getDefaultConnection(false);
      Cluster cluster = new Cluster(strings[24]);
      ClusterProtocol clusterProtocol = new ClusterProtocol(ClusterProtocolType.TCP);
      clusterProtocol.setTCPClusterPort(4000);
      cluster.setProtocol(clusterProtocol);
      cluster.addMachine(AGSIPUtil.getFQLocalHost().toUpperCase());

      formProperties = new HashMap();
      formProperties.put(strings[9], ServerDirectory.toJSON(publicServerDirs));
      formProperties.put(strings[29], ConfigStoreConnection.toJSON(configStoreConnection));
      formProperties.put(strings[26], Cluster.toJSON(cluster));
    }
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPath, formProperties)) {
      return;
    }

    try
    {
      String username = RequestUtil.getRequiredParameterIgnoreCase(strings[2], request);
      String password = RequestUtil.getRequiredParameterIgnoreCase(strings[1], request);
      // Validation failures throw AdminException, which the catch at the end turns into a message
      // for the view.
      if (!Validator.validateUsername(username)) {
        throw new AdminException(AgsadminLogCode.INVALID_USERNAME);
      }
      if (!Validator.validatePassword(password)) {
        throw new AdminException(AgsadminLogCode.INVALID_PASSWORD);
      }
      User user = new User(username, password);
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath)) {
        return;
      }

      ConfigStoreConnection configStoreConnection = null;

      // Each optional JSON parameter that is absent or empty leaves its value null when passed to
      // site creation.
      String connectionParam = RequestUtil.getParameterIgnoreCase(strings[29], request);
      if ((connectionParam != null) && (!connectionParam.equals("")))
      {
        configStoreConnection = ConfigStoreConnection.fromJSONString(connectionParam);
      }
      ServerDirectory[] serverDirectories = buildSrvDirArrayFromRequest(request);
      Cluster cluster = null;
      String clusterParam = RequestUtil.getParameterIgnoreCase(Cluster.CLUSTER, request);
      if ((clusterParam != null) && (!clusterParam.equals("")))
      {
        cluster = Cluster.fromJSONString(clusterParam);
      }
      LogConfig logConfig = null;
      String logConfigParam = RequestUtil.getParameterIgnoreCase(strings[23], request);
      if ((logConfigParam != null) && (!logConfigParam.equals("")))
      {
        logConfig = LogConfig.fromJSONString(logConfigParam);
      }
      String typeParameter = RequestUtil.getParameterIgnoreCase(strings[19], request);
      if ((typeParameter == null) || (typeParameter.equalsIgnoreCase(strings[17])))
      {
        typeParameter = strings[17];
      } else if ((typeParameter.equalsIgnoreCase(strings[28])) || (typeParameter.equalsIgnoreCase(strings[27])))
      {
        typeParameter = strings[28];
      }

      // The site URL is the request URL less its last segment. If it contains strings[18], that
      // text is replaced by the local fully qualified host name; otherwise, when running on a
      // cloud host, the URL's host is replaced by that name.
      int lastSlash = adminRequest.getFQRequestURL().lastIndexOf('/');
      String siteUrl = adminRequest.getFQRequestURL().substring(0, lastSlash);
      String localHost = AGSIPUtil.getFQLocalHost();
      if (siteUrl.contains(strings[18])) {
        siteUrl = siteUrl.replace(strings[18], localHost);
      }
      else if (AGSIPUtil.isRunningOnCloud()) {
        siteUrl = siteUrl.replace(new URL(siteUrl).getHost(), localHost);
      }
      boolean runAsync;
      // new Boolean(String) is true only for true in any letter case, so any other value, or no
      // parameter, runs the creation synchronously.
      if (RequestUtil.getParameterIgnoreCase(strings[25], request) != null)
        runAsync = new Boolean(RequestUtil.getParameterIgnoreCase(strings[25], request)).booleanValue();
      else {
        runAsync = false;
      }
      WebServerState webServerState = WebServerState.RUNNING;
      // Async creation returns a job id at once through returnAsyncResponse and skips the state
      // check below.
      if (runAsync) {
        String jobId = this.siteManager.createNewSiteAsync(user, siteUrl, configStoreConnection, serverDirectories, cluster, logConfig);

        AdminMacros.returnAsyncResponse(adminRequest.getResponseFormat(), getServletContext(), request, response, jobId);

        return;
      }
      webServerState = this.siteManager.createNewSite(user, siteUrl, configStoreConnection, serverDirectories, cluster, logConfig);
      Map responseProps = null;
      // As in join, a STARTING state adds strings[22] set to 30 to the JSON reply.
      if ((webServerState != null) && (webServerState == WebServerState.STARTING)) {
        responseProps = new HashMap();
        responseProps.put(strings[22], Integer.valueOf(30));
      }
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
        AdminMacros.redirectToParent(request, response);
        return;
      }
      AdminMacros.setJSONResponseSuccess(responseProps, request);
    }
    catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPath));
    }
  }

  /**
   * Turns the strings[9] parameter into server directories and appends the private directories
   * derived from the system directory. The parameter is a JSON object holding an array under the
   * same key, and each array element is itself a JSON string. Returns null when the parameter is
   * absent or empty.
   */
  public static ServerDirectory[] buildSrvDirArrayFromRequest(HttpServletRequest request) throws Exception { ServerDirectory[] serverDirectories = null;
    String dirsParam = RequestUtil.getParameterIgnoreCase(strings[9], request);
    if ((dirsParam != null) && (!dirsParam.equals("")))
    {
      JSONObject dirsJSON = new JSONObject(dirsParam);
      JSONArray dirsArray = dirsJSON.getJSONArray(strings[9]);
      serverDirectories = new ServerDirectory[dirsArray.length()];
      for (int i = 0; i < dirsArray.length(); i++)
        serverDirectories[i] = ServerDirectory.fromJSONString(dirsArray.getString(i));
      String systemDirPath = null;
      // The loop does not stop at a match, so with several SYSTEM directories the last one's path
      // is used; with none, systemDirPath stays null.
      for (ServerDirectory directory : serverDirectories) {
        if (directory.getDirectoryType() == ServerDirectoryType.SYSTEM) {
          systemDirPath = directory.getDirectoryPath();
        }
      }
      SiteManager.getInstance();
      List privateServerDirs = SiteManager.getPrivateServerDirs(systemDirPath, true);

      // Request directories keep their order and the private ones follow: three request entries
      // and two private ones give five, with the private ones at indexes 3 and 4.
      ServerDirectory[] combined = new ServerDirectory[dirsArray.length() + privateServerDirs.size()];

      System.arraycopy(serverDirectories, 0, combined, 0, serverDirectories.length);

      System.arraycopy(privateServerDirs.toArray(new ServerDirectory[0]), 0, combined, serverDirectories.length, privateServerDirs.size());

      serverDirectories = combined;
    }

    return serverDirectories;
  }
}
