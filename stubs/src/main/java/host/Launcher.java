// The container's part only: starts Tomcat 7 embedded on 127.0.0.1 and deploys the admin web app and the
// web services handler from their folders. The web apps take their classes from this class path.
package host;

import java.io.File;

import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

public class Launcher {

  /** Starts Tomcat at the port given (0 picks a free one) and deploys both web apps; returns it started. */
  public static Tomcat start(int port) throws Exception {
    File base = new File(System.getProperty("discovery.webapps", "src/main")).getAbsoluteFile();
    File work = new File(System.getProperty("discovery.home", "target/discovery-home"), "tomcat").getAbsoluteFile();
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

  public static void main(String[] args) throws Exception {
    Tomcat tomcat = start(Integer.getInteger("discovery.port", 8080));
    System.out.println("Serving on http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/admin and /rest");
    tomcat.getServer().await();
  }
}
