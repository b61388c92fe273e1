// Stand-in for the GIS server platform: the site hub. It holds the site's managers and its state in
// memory, creates, deletes, exports and imports the site, and owns the key pair that browsers encrypt
// request parameters with.
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.kml.KmlContentManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.site.ExportFormat;
import com.esri.arcgis.discovery.admin.site.ImportOpException;
import com.esri.arcgis.discovery.admin.site.ImportOpMsg;
import com.esri.arcgis.discovery.admin.site.ImportSiteOpResult;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.util.PathFinder;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;

public class SiteManager {
  private static final String SITE_ENTRY = "site.json";
  private static SiteManager instance;

  private boolean configured;
  private boolean creating;
  private String siteUrl;
  private KeyPair keyPair;
  private ConfigStore configStore;
  private ServiceManager serviceManager;
  private SiteSecurityManager securityManager;
  private SystemManager systemManager;
  private ServerMachineManager serverMachineManager;
  private ClusterManager clusterManager;
  private DataspaceManager dataspaceManager;
  private TokenManager adminTokenManager;
  private AsyncJobsManager asyncJobsManager;
  private ExtensionManager extensionManager;
  private KmlContentManager kmlContentManager;
  private LicenseManager licenseManager;
  private MetricManager metricManager;
  private PermissionManager permissionManager;
  private PlatformServicesManager platformServicesManager;
  private UploadsManager uploadsManager;

  /** What a machine asks for when it synchronizes with the site. */
  public class SyncWithSiteRequestParams {
    private boolean lockSite;

    public void setLockSite(boolean lockSite) {
      this.lockSite = lockSite;
    }
  }

  private SiteManager() {
  }

  public static synchronized SiteManager getInstance() {
    if (instance == null) {
      instance = new SiteManager();
      instance.reset();
    }
    return instance;
  }

  /**
   * Forgets the site: no site, no config store connection, empty managers. The managers are emptied
   * in place, so that whoever holds one (the servlets keep theirs) keeps the live one.
   */
  private synchronized void reset() {
    configured = false;
    siteUrl = null;
    ConfigStoreFactory.deleteConfigStoreConnection();
    configStore = renew(configStore, new ConfigStore());
    serviceManager = renew(serviceManager, new ServiceManager());
    securityManager = renew(securityManager, new SiteSecurityManager());
    DeploymentConfig deployment = systemManager == null ? null : systemManager.getDeploymentConfig();
    systemManager = renew(systemManager, new SystemManager());
    if (deployment != null) { // DeploymentServlet keeps this one too
      systemManager.setDeploymentConfig(renew(deployment, new DeploymentConfig()));
    }
    serverMachineManager = renew(serverMachineManager, new ServerMachineManager());
    clusterManager = renew(clusterManager, new ClusterManager());
    dataspaceManager = renew(dataspaceManager, new DataspaceManager());
    adminTokenManager = renew(adminTokenManager, new TokenManager());
    asyncJobsManager = renew(asyncJobsManager, new AsyncJobsManager());
    extensionManager = renew(extensionManager, new ExtensionManager());
    kmlContentManager = renew(kmlContentManager, new KmlContentManager());
    licenseManager = renew(licenseManager, new LicenseManager());
    metricManager = renew(metricManager, new MetricManager());
    permissionManager = renew(permissionManager, new PermissionManager());
    platformServicesManager = renew(platformServicesManager, new PlatformServicesManager());
    uploadsManager = renew(uploadsManager, new UploadsManager());
    RestConfigManager.reset();
  }

  /** Gives current (if any) the instance fields of the new, empty one; returns the one to keep. */
  private static <T> T renew(T current, T empty) {
    if (current == null) {
      return empty;
    }
    try {
      for (Class<?> c = empty.getClass(); c != Object.class; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          if (!Modifier.isStatic(field.getModifiers())) {
            field.setAccessible(true);
            field.set(current, field.get(empty));
          }
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return current;
  }

  /** Runs a step, handing any failure on as an AdminException. */
  private static <T> T admin(Callable<T> step) throws AdminException {
    try {
      return step.call();
    } catch (AdminException e) {
      throw e;
    } catch (Exception e) {
      throw new AdminException(String.valueOf(e.getMessage()), e);
    }
  }

  private void requireConfigured() throws AdminException {
    if (!configured) {
      throw new AdminException(AgsadminLogCode.SITE_NOT_CONFIGURED);
    }
  }

  /** The home folder, as PathFinder gives it. */
  public static File getHomeDir() {
    return new File(PathFinder.getHomeDir());
  }

  public boolean isSiteConfigured() {
    return configured;
  }

  public boolean isSiteReady() {
    return configured && !creating;
  }

  public boolean isSiteBeingCreated() {
    return creating;
  }

  public synchronized WebServerState createNewSite(User superUser, String siteUrl, ConfigStoreConnection conn,
      ServerDirectory[] dirs, Cluster cluster, LogConfig logConfig) throws AdminException {
    if (configured) {
      throw new AdminException(AgsadminLogCode.SITE_ALREADY_CONFIGURED);
    }
    creating = true;
    try {
      admin(() -> {
        ConfigStoreFactory.setConfigStoreConnection(
            conn != null ? conn : ConfigStoreFactory.getDefaultConnection(true));
        configStore.setSuperUser(superUser);
        ServerDirectory[] serverDirs = dirs;
        if (serverDirs == null) {
          List<ServerDirectory> all = new ArrayList<>(List.of(getPublicServerDirs(null, true)));
          for (ServerDirectory dir : all) {
            if (dir.getDirectoryType() == ServerDirectoryType.SYSTEM) {
              all.addAll(getPrivateServerDirs(dir.getDirectoryPath(), true));
              break;
            }
          }
          serverDirs = all.toArray(new ServerDirectory[0]);
        }
        systemManager.registerDirectories(serverDirs);
        String machine = ServerMachineManager.getLocalMachineName();
        serverMachineManager.registerServerMachineAndCheckDataStores(new ServerMachine(machine));
        if (cluster != null) {
          clusterManager.createCluster(cluster);
        } else {
          clusterManager.getDefaultCluster();
        }
        if (logConfig != null) {
          new LogManager().updateLogSettings(logConfig);
        }
        return null;
      });
      this.siteUrl = siteUrl;
      configured = true;
      return WebServerState.RUNNING;
    } catch (AdminException e) {
      reset();
      throw e;
    } finally {
      creating = false;
    }
  }

  /** Creates the site as a job of the async jobs manager; returns the job's id. */
  public String createNewSiteAsync(User superUser, String siteUrl, ConfigStoreConnection conn,
      ServerDirectory[] dirs, Cluster cluster, LogConfig logConfig) throws AdminException {
    return asyncJobsManager.runJob(Map.of(),
        () -> createNewSite(superUser, siteUrl, conn, dirs, cluster, logConfig));
  }

  /**
   * Joins the site at adminUrl. The only site this process can reach is its own, so this succeeds
   * when that site exists and the credentials are its primary administrator's.
   */
  public WebServerState joinSite(String adminUrl, String username, String password, String siteUrl)
      throws AdminException {
    if (!configured) {
      throw new AdminException(AgsadminLogCode.ADMIN_URL_INACCESSIBLE.params(adminUrl));
    }
    if (!configStore.validateSuperUser(username, password)) {
      throw new AdminException(AgsadminLogCode.INV_LOGIN.params(adminUrl));
    }
    return WebServerState.RUNNING;
  }

  public synchronized void deleteSite() throws AdminException {
    requireConfigured();
    reset();
  }

  /**
   * Writes the site to a zip file in location (default: the exports folder); returns the file name.
   * It holds what the managers keep of the site: its administrator, config store connection,
   * security, token and web adaptor settings, directories, machines, clusters, folders, services,
   * users, roles, permissions, system properties, web adaptors and data items.
   */
  public String exportSite(ExportFormat format, String location) throws AdminException {
    requireConfigured();
    return admin(() -> {
      User user = configStore.getSuperUser();
      JSONObject site = new JSONObject();
      site.put("username", user.getUsername());
      site.put("password", user.getPassword());
      site.put("disabled", user.isDisabled());
      site.putOpt("siteUrl", siteUrl);
      site.put("configStoreConnection",
          ConfigStoreConnection.toJSON(ConfigStoreFactory.getConfigStoreConnection()));
      site.put("securityConfig", configStore.getSecurityConfig().toJSON());
      site.put("tokenManagerConfig", configStore.getTokenManagerConfig().toJSON());
      site.put("webAdaptorConfig", systemManager.getWebAdaptorConfig().toJSON());
      site.put("directories", ServerDirectory.toJSON(systemManager.getAllDirectories()).get("directories"));
      for (ServerMachine m : serverMachineManager.getAllServerMachines()) {
        site.append("machines", new JSONObject().put("machine", ServerMachine.toJSON(m)).put("config",
            ServerMachineConfig.toJSON(serverMachineManager.getServerMachineConfig(m.getMachineName()))));
      }
      site.put("clusters", Cluster.toJSON(clusterManager.getAllClusters()).get(Cluster.CLUSTERS));
      for (Folder f : serviceManager.getAllFolders()) {
        site.append("folders", Folder.toJSON(f));
        for (Permission p : permissionManager.getAllPermissions(new Resource(f.getName()))) {
          site.append("permissions", p.toJSON());
        }
        for (Service service : serviceManager.getAllServices(f.getName())) {
          site.append("services", new JSONObject().put("folder", f.getName()).put("service", service.toJSON(false)));
          Resource resource = new Resource(f.getName(), service.getName(), service.getType());
          for (Permission p : permissionManager.getAllPermissions(resource)) {
            site.append("permissions", p.toJSON());
          }
        }
      }
      List<User> users = new ArrayList<>();
      securityManager.getUserStore().getAllUsers(users, 0, 0);
      for (User u : users) {
        site.append("users", u.toJSON().put("password", u.getPassword()));
      }
      List<Role> roles = new ArrayList<>();
      securityManager.getRoleStore().getAllRoles(roles, 0, 0);
      for (Role r : roles) {
        List<String> members = new ArrayList<>();
        securityManager.getRoleStore().getUsersWithinRole(r.getRoleName(), members, null, 0);
        site.append("roles", new JSONObject().put("role", r.toJSON()).put("users", members));
      }
      site.put("properties", systemManager.getProperties());
      for (WebAdaptor w : systemManager.getAllWebAdaptors()) {
        site.append("webAdaptors", w.toJSON());
      }
      for (DataItem item : dataspaceManager.findItems(DataItemFilter.newTypesOnlyFilter(null))) {
        site.append("dataItems", item.toJson());
      }
      File dir = exportDir(location);
      dir.mkdirs();
      String name = "site-" + System.currentTimeMillis() + "." + format.name().toLowerCase();
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)))) {
        zip.putNextEntry(new ZipEntry(SITE_ENTRY));
        zip.write(site.toString().getBytes(StandardCharsets.UTF_8));
      }
      return name;
    });
  }

  private static File exportDir(String location) {
    return location != null ? new File(location) : new File(PathFinder.getHomeDir(), "exports");
  }

  /**
   * Replaces the site with the one exported to the zip file at location. The current site is
   * exported first, and restored from that export when the import fails.
   */
  public synchronized ImportSiteOpResult importSite(String location) throws AdminException, ImportOpException {
    String backup = exportSite(ExportFormat.ZIP, null);
    ImportSiteOpResult report = new ImportSiteOpResult();
    try {
      restore(location, report);
    } catch (Exception e) {
      Exception rollback = null;
      try {
        restore(new File(exportDir(null), backup).getPath(), new ImportSiteOpResult());
      } catch (Exception failed) {
        rollback = failed;
      }
      throw new ImportOpException(e, rollback, report);
    }
    return report;
  }

  private void restore(String location, ImportSiteOpResult report) throws Exception {
    JSONObject site;
    try (ZipFile zip = new ZipFile(location)) {
      site = new JSONObject(new String(zip.getInputStream(zip.getEntry(SITE_ENTRY)).readAllBytes(),
          StandardCharsets.UTF_8));
    }
    List<String> dirsJson = list(site.getJSONArray("directories"));
    ServerDirectory[] dirs = new ServerDirectory[dirsJson.size()];
    for (int i = 0; i < dirs.length; i++) {
      dirs[i] = ServerDirectory.fromJSONString(dirsJson.get(i));
    }
    // The clusters are made empty; their machines join them once registered.
    List<Cluster> clusters = new ArrayList<>();
    Map<String, String[]> members = new LinkedHashMap<>();
    for (String json : list(site.getJSONArray("clusters"))) {
      JSONObject c = new JSONObject(json);
      members.put(c.getString(Cluster.CLUSTER_NAME), list(c.remove(Cluster.MACHINE_NAMES)).toArray(new String[0]));
      clusters.add(Cluster.fromJSONString(c.put(Cluster.MACHINE_NAMES, new JSONArray()).toString()));
    }
    org.json.JSONObject connJson = site.getJSONObject("configStoreConnection");
    ConfigStoreConnection conn =
        connJson.isEmpty() ? null : ConfigStoreConnection.fromJSONString(connJson.toString());
    User superUser = new User(site.getString("username"), site.getString("password"));
    superUser.setDisabled(site.optBoolean("disabled"));
    reset();
    Cluster first = clusters.isEmpty() ? null : clusters.get(0);
    createNewSite(superUser, site.optString("siteUrl", null), conn, dirs, first, null);
    securityManager.updateSecurityConfig(
        SecurityConfig.fromJSONString(site.getJSONObject("securityConfig").toString(), null));
    securityManager.updateTokenConfig(
        TokenManagerConfig.fromJSONString(site.getJSONObject("tokenManagerConfig").toString()));
    systemManager.updateWebAdaptorConfig(
        WebAdaptorConfig.fromJSONString(site.getJSONObject("webAdaptorConfig").toString()));
    for (Cluster cluster : clusters.subList(Math.min(1, clusters.size()), clusters.size())) {
      clusterManager.createCluster(cluster);
    }
    List<String> machines = list(site.opt("machines"));
    String localMachine = ServerMachineManager.getLocalMachineName();
    for (String json : machines) {
      JSONObject o = new JSONObject(json);
      ServerMachine machine = ServerMachine.fromJSONString(o.get("machine").toString());
      if (!machine.getMachineName().equals(localMachine)) {
        serverMachineManager.registerServerMachineAndCheckDataStores(machine);
      }
      ServerMachineConfig config = ServerMachineConfig.fromJSONString(o.get("config").toString());
      boolean ssl = config.isSSLEnabled(); // the edit keeps the machine's current switch
      serverMachineManager.editServerMachine(machine, config);
      SSLManager.enableSSL(ssl, machine);
    }
    Cluster home = clusterManager.getDefaultCluster(); // registering put the machines in it
    clusterManager.removeServerMachines(home.getClusterName(), home.getMachines());
    for (Map.Entry<String, String[]> cluster : members.entrySet()) {
      clusterManager.addServerMachines(cluster.getKey(), cluster.getValue());
    }
    List<String> folders = list(site.opt("folders"));
    for (String json : folders) {
      Folder folder = Folder.fromJSON(json);
      if (serviceManager.getFolder(folder.getName()) == null) {
        serviceManager.createFolder(folder);
      } else {
        serviceManager.editFolder(folder); // the root folder
      }
    }
    List<String> services = list(site.opt("services"));
    for (String json : services) {
      JSONObject o = new JSONObject(json);
      String folder = o.getString("folder");
      Service service = Service.fromJSONString(o.get("service").toString());
      serviceManager.createService(folder, service, false);
      if (service.getConfiguredState() == State.STARTED) {
        serviceManager.startServices(List.of(service.toFQServiceName(folder)));
      }
    }
    List<String> users = list(site.opt("users"));
    for (String json : users) {
      User user = User.fromJSONString(json, true);
      String hash = user.getPassword();
      securityManager.getUserStore().addUser(user);
      user.setPassword(hash); // addUser hashes what it is given, and the export holds the hash already
    }
    List<String> roles = list(site.opt("roles"));
    for (String json : roles) {
      JSONObject o = new JSONObject(json);
      Role role = Role.fromJSONString(o.get("role").toString());
      securityManager.getRoleStore().addRole(role);
      securityManager.getRoleStore().addUsersToRole(role.getRoleName(), list(o.get("users")));
    }
    List<String> permissions = list(site.opt("permissions"));
    for (String json : permissions) {
      permissionManager.addPermission(Permission.fromJSONString(json));
    }
    systemManager.setProperties(new SystemProperties(site.getJSONObject("properties").toString()));
    List<String> webAdaptors = list(site.opt("webAdaptors"));
    for (String json : webAdaptors) {
      systemManager.registerWebAdaptor(WebAdaptor.fromJSONString(json));
    }
    List<String> dataItems = list(site.opt("dataItems"));
    for (String json : dataItems) {
      dataspaceManager.registerItem(DataItem.fromJson(new JSONObject(json)));
    }
    Map<String, Integer> counts = new LinkedHashMap<>();
    counts.put("server directories", dirs.length);
    counts.put("machines", machines.size());
    counts.put("clusters", clusters.size());
    counts.put("folders", folders.size());
    counts.put("services", services.size());
    counts.put("users", users.size());
    counts.put("roles", roles.size());
    counts.put("permissions", permissions.size());
    counts.put("web adaptors", webAdaptors.size());
    counts.put("data items", dataItems.size());
    counts.forEach((kind, count) ->
        report.add(new ImportOpMsg(AgsadminLogCode.SITE_IMPORTED.params(count, kind, location).message())));
  }

  /** The elements of a JSON array as text (objects as their JSON), none when there is no array. */
  private static List<String> list(Object array) {
    List<String> elements = new ArrayList<>();
    if (array != null) {
      ((org.json.JSONArray) array).forEach(element -> elements.add(element.toString()));
    }
    return elements;
  }

  /** Drops the key pair; a new one is made at its next use. */
  public synchronized void reinitialize() {
    keyPair = null;
  }

  private synchronized KeyPair keyPair() throws AdminException {
    if (keyPair == null) {
      keyPair = admin(() -> {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
      });
    }
    return keyPair;
  }

  /** The public exponent and the modulus of the site's RSA key, in hex. */
  public String[] getPublicAndModulus() throws AdminException {
    RSAPublicKey key = (RSAPublicKey) keyPair().getPublic();
    return new String[] {key.getPublicExponent().toString(16), key.getModulus().toString(16)};
  }

  /** Decrypts a hex string that was encrypted (RSA, PKCS#1 padding) with the public key. */
  public String decryptString(String hex) throws AdminException {
    KeyPair keys = keyPair();
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
      return new String(cipher.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new AdminException(AgsadminLogCode.DECRYPTION_FAILED.params(e.getMessage()).message(), e);
    }
  }

  /** The default public server directories, in root (default: the directories folder of the home). */
  public ServerDirectory[] getPublicServerDirs(String root, boolean create) {
    File base = root != null ? new File(root) : new File(PathFinder.getHomeDir(), "directories");
    return directories(base, true, create).toArray(new ServerDirectory[0]);
  }

  /** The private server directories, kept in the system directory. */
  public static List<ServerDirectory> getPrivateServerDirs(String systemDirPath, boolean create) {
    return directories(new File(systemDirPath), false, create);
  }

  /** One folder in base, named after its type, for each public (or each private) directory type. */
  private static List<ServerDirectory> directories(File base, boolean isPublic, boolean create) {
    List<ServerDirectory> dirs = new ArrayList<>();
    for (ServerDirectoryType type : ServerDirectoryType.values()) {
      if (type.isPublic() == isPublic) {
        String name = type.name().toLowerCase();
        File dir = new File(base, name);
        if (create) {
          dir.mkdirs();
        }
        dirs.add(new ServerDirectory(name, dir.getPath(), type));
      }
    }
    return dirs;
  }

  public void updateConfigStoreConnLocal(ConfigStoreConnection conn) throws AdminException {
    if (conn == null || conn.getConnectionString() == null || conn.getConnectionString().isEmpty()) {
      throw new AdminException(AgsadminLogCode.INVALID_CONFIG_STORE_CONNECTION);
    }
    ConfigStoreFactory.setConfigStoreConnection(conn);
  }

  /** Points the site at another config store; every machine of the site is this one. */
  public void updateConfigStoreConn(ConfigStoreConnection conn, boolean onStartup) throws AdminException {
    requireConfigured();
    updateConfigStoreConnLocal(conn);
  }

  public String updateConfigStoreConnAsync(ConfigStoreConnection conn, boolean onStartup) throws AdminException {
    return asyncJobsManager.runJob(Map.of(), () -> {
      updateConfigStoreConn(conn, onStartup);
      return null;
    });
  }

  /** This machine shares the site's state in memory, so there is nothing to copy; the site must exist. */
  public void synchronizeWithSiteLocal(SyncWithSiteRequestParams params) throws AdminException {
    requireConfigured();
  }

  public ConfigStore getConfigStore() {
    return configStore;
  }

  public ServiceManager getServiceManager() {
    return serviceManager;
  }

  public SiteSecurityManager getSecurityManager() {
    return securityManager;
  }

  public SystemManager getSystemManager() {
    return systemManager;
  }

  public ServerMachineManager getServerMachineManager() {
    return serverMachineManager;
  }

  public ClusterManager getClusterManager() {
    return clusterManager;
  }

  public DataspaceManager getDataspaceManager() {
    return dataspaceManager;
  }

  public TokenManager getAdminTokenManager() {
    return adminTokenManager;
  }

  public AsyncJobsManager getAsyncJobsManager() {
    return asyncJobsManager;
  }

  public ExtensionManager getExtensionManager() {
    return extensionManager;
  }

  public KmlContentManager getKmlContentManager() {
    return kmlContentManager;
  }

  public LicenseManager getLicenseManger() {
    return licenseManager;
  }

  public MetricManager getMetricManager() {
    return metricManager;
  }

  public PermissionManager getPermissionManager() {
    return permissionManager;
  }

  public PlatformServicesManager getPlatformServicesManager() {
    return platformServicesManager;
  }

  public UploadsManager getUploadsManager() {
    return uploadsManager;
  }
}
