/*
 * Runs the web services handler in an embedded Tomcat and checks its answers over real HTTP.
 * start() sends one request before any site exists and records its 503. It then creates the site;
 * the folders maps and secure, with secure web-encrypted; a cached MapServer roads open to
 * everyone; and a MapServer parcels allowed only to the editors role. All tests share this one
 * site. get() returns status, content type and body, reading the error stream for statuses of 400
 * and above.
 */
package com.esri.arcgis.discovery.wsh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.PermissionRule;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.SpecialRoles;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Launcher;

/** The web services handler, started as the README starts it, with a site set up through the platform's calls. */
public class DispatcherServletTest {
  /**
   * These bytes are written as the tile file 3/5/7.png and compared byte for byte with the body
   * that is served.
   */
  private static final byte[] TILE = {1, 2, 3, 4};
  private static Tomcat tomcat;
  private static int unconfiguredStatus;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 avoids relying on a fixed port; get() asks the connector for the port actually bound.
    tomcat = Launcher.start(0);
    // the first request initialises the dispatcher before a site exists, so without its admin client
    unconfiguredStatus = get("/maps/roads/MapServer/export").status;

    SiteManager site = SiteManager.getInstance();
    // The credentials siteadmin/secret are used later to obtain an administrator token.
    site.createNewSite(new User("siteadmin", "secret"), null, null, null, null, null);
    ServiceManager services = site.getServiceManager();
    services.createFolder(new Folder("maps"));
    Folder secure = new Folder("secure");
    // Marking this folder web-encrypted is what makes the plain-HTTP request for /secure answer
    // 403.
    secure.setWebEncrypted(true);
    services.createFolder(secure);
    File cache = new File(PathFinder.getHomeDir(), "test-tiles");
    // The folders follow the handler's <level>/<row>/<col>.<type> layout: level 3, row 5, column
    // 7.
    new File(cache, "3/5").mkdirs();
    Files.write(new File(cache, "3/5/7.png").toPath(), TILE);
    // The cache folder reaches the service only through the cacheDir entry of its properties.
    JSONObject roads = new JSONObject().put("serviceName", "roads").put("type", "MapServer")
        .put("properties", new JSONObject().put("cacheDir", cache.getAbsolutePath()));
    services.createService("maps", Service.fromJSONString(roads.toString()), false);
    // parcels has no cache directory and gets its only permission, for editors, further below.
    services.createService("maps", Service.fromJSONString("{serviceName: parcels, type: MapServer}"), false);
    // Because EVERYONE may use roads, requests for it need no token.
    site.getPermissionManager().addPermission(new Permission(SpecialRoles.EVERYONE.toString(),
        new PermissionRule(true), new Resource("maps", "roads", "MapServer"), null));

    // editors may use parcels; analyst is one of them, visitor is not
    SiteSecurityManager security = site.getSecurityManager();
    security.getRoleStore().addRole(new Role("editors"));
    security.getUserStore().addUser(new User("analyst", "secret1"));
    security.getUserStore().addUser(new User("visitor", "secret2"));
    // analyst gains editors. visitor gets no role and so holds only EVERYONE, which parcels does
    // not allow.
    security.getRoleStore().assignRoles("analyst", Arrays.asList("editors"));
    site.getPermissionManager().addPermission(new Permission("editors", new PermissionRule(true),
        new Resource("maps", "parcels", "MapServer"), null));
  }

  @AfterClass
  public static void stop() throws Exception {
    tomcat.stop();
  }

  private static final class Answer {
    int status;
    String type;
    byte[] body;

    /**
     * The body is decoded with the platform's default charset before it is parsed as JSON.
     */
    JSONObject json() {
      return new JSONObject(new String(body));
    }
  }

  private static Answer get(String path) throws Exception {
    // Every path is sent under the /rest context of the web app.
    URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/rest" + path);
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    Answer a = new Answer();
    a.status = c.getResponseCode();
    a.type = c.getContentType();
    // HttpURLConnection throws from getInputStream on an error status, so error bodies are read
    // from getErrorStream. That stream can be null, which the check below turns into an empty
    // body.
    try (InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (in != null) {
        in.transferTo(out);
      }
      a.body = out.toByteArray();
    }
    return a;
  }

  @Test
  public void siteNotConfiguredAnswers503() {
    // This is the status recorded in start() before createNewSite ran.
    assertEquals(503, unconfiguredStatus);
  }

  @Test
  public void forwardsToTheHandlerOfTheRequestType() throws Exception {
    // The servlet a request is forwarded to answers with its parsed type, folder, service and
    // operation as JSON, which is what these assertions read.
    Answer a = get("/maps/roads/MapServer/export");
    assertEquals(200, a.status);
    JSONObject handed = a.json();
    assertEquals("MAPSERVER", handed.getString("type"));
    assertEquals("maps", handed.getString("folder"));
    assertEquals("roads", handed.getString("service"));
    assertEquals("export", handed.getString("operation"));

    // catalog (root folder included) and admin requests pass without a permission
    assertEquals("CATALOG", get("/maps").json().getString("type"));
    // The root folder's name is the empty string.
    assertEquals("", get("/").json().getString("folder"));
    assertEquals("ADMIN", get("/admin/info").json().getString("type"));
  }

  @Test
  public void unknownFolderAnswers404() throws Exception {
    // The folder nowhere was never created, so the service inside it is never looked up.
    assertEquals(404, get("/nowhere/roads/MapServer").status);
  }

  @Test
  public void webEncryptedFolderOverHttpAnswers403() throws Exception {
    assertEquals(403, get("/secure").status);
  }

  @Test
  public void tileIsServedFromTheCacheAnd404WhenMissing() throws Exception {
    // Column 7 has a file in 3/5, so the content type follows its .png extension; column 8 has
    // none, so the request is answered with 404.
    Answer tile = get("/maps/roads/MapServer/tile/3/5/7");
    assertEquals(200, tile.status);
    assertEquals("image/png", tile.type);
    assertArrayEquals(TILE, tile.body);
    assertEquals(404, get("/maps/roads/MapServer/tile/3/5/8").status);
  }

  @Test
  public void securityRefusesAServiceWithoutPermission() throws Exception {
    // In order: with no token the caller is anonymous, and EVERYONE may not use parcels, giving
    // 401. A forged token fails validation, giving 401. The administrator passes every check,
    // giving 200. analyst passes through editors, giving 200. visitor is known but lacks the role,
    // giving 403.
    assertEquals(401, get("/maps/parcels/MapServer/export").status);
    assertEquals(401, get("/maps/parcels/MapServer/export?token=forged.token").status);
    assertEquals(200, get("/maps/parcels/MapServer/export?token=" + token("siteadmin", "secret")).status);
    assertEquals(200, get("/maps/parcels/MapServer/export?token=" + token("analyst", "secret1")).status);
    assertEquals(403, get("/maps/parcels/MapServer/export?token=" + token("visitor", "secret2")).status);
  }

  /**
   * Tokens come straight from the site's security manager rather than over HTTP, and the remaining
   * options are passed as null.
   */
  private static String token(String user, String password) {
    return SiteManager.getInstance().getSecurityManager().generateToken(user, password, null, null, null)
        .getTokenString();
  }
}
