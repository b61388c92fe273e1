// The container's part only: starts Tomcat 7 embedded on 127.0.0.1 and deploys the admin web app and the
// web services handler from their folders. The web apps take their classes from this class path.
package host;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;

public class Launcher {

  /** Starts Tomcat at the port given (0 picks a free one) and deploys both web apps; returns it started. */
  public static Tomcat start(int port) throws Exception {
    File base = new File("src/main").getAbsoluteFile();
    File work = new File(PathFinder.getHomeDir(), "tomcat");
    work.mkdirs();
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(work.getPath());
    tomcat.setHostname("127.0.0.1");
    tomcat.setPort(port);
    tomcat.getConnector().setProperty("address", "127.0.0.1");
    // each web app reads its own WEB-INF/web.xml; no JSP engine (the code writes no views)
    tomcat.addContext("/admin", new File(base, "webapp").getPath()).addLifecycleListener(new ContextConfig());
    tomcat.addContext("/rest", new File(base, "wsh").getPath()).addLifecycleListener(new ContextConfig());
    tomcat.start();
    return tomcat;
  }

  /**
   * Sets up the site that the setting discovery.site names (a JSON file of an administrator, folders, services and
   * permissions) through the platform's calls, as the admin web app would, whose hidden strings keep it from it.
   */
  static void createSite(File file) throws Exception {
    JSONObject site = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    SiteManager manager = SiteManager.getInstance();
    manager.createNewSite(User.fromJSONString(site.getJSONObject("admin").toString(), true), null, null, null, null,
        null);
    JSONArray folders = site.optJSONArray("folders", new JSONArray());
    for (int i = 0; i < folders.length(); i++) {
      manager.getServiceManager().createFolder(Folder.fromJSON(folders.get(i).toString()));
    }
    JSONArray services = site.optJSONArray("services", new JSONArray());
    for (int i = 0; i < services.length(); i++) {
      JSONObject s = services.getJSONObject(i);
      manager.getServiceManager().createService(s.getString("folder"),
          Service.fromJSONString(s.getJSONObject("service").toString()), false);
    }
    JSONArray permissions = site.optJSONArray("permissions", new JSONArray());
    for (int i = 0; i < permissions.length(); i++) {
      manager.getPermissionManager().addPermission(Permission.fromJSONString(permissions.get(i).toString()));
    }
  }

  public static void main(String[] args) throws Exception {
    String site = System.getProperty("discovery.site", "");
    if (!site.isEmpty()) {
      createSite(new File(site));
    }
    Tomcat tomcat = start(Integer.getInteger("discovery.port", 8080));
    System.out.println("Serving on http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/admin and /rest");
    tomcat.getServer().await();
  }
}
