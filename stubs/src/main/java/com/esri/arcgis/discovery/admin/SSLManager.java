// Stand-in for the GIS server platform: the SSL certificates of the site's machines, held in memory per
// machine, and the machines' SSL switch. Self-signed certificates and signing requests are DER-encoded
// here and signed with the JDK (SHA256withRSA).
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.util.PathFinder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import javax.security.auth.x500.X500Principal;

public final class SSLManager {
  private static final String DEFAULT_ALIAS = "webserver";
  /** AlgorithmIdentifier of sha256WithRSAEncryption. */
  private static final byte[] SHA256_RSA = HexFormat.of().parseHex("300d06092a864886f70d01010b0500");
  private static final DateTimeFormatter TIME =
      DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);

  /** A certificate, with its private key when the machine owns one. */
  private record Entry(X509Certificate cert, PrivateKey key) {
  }

  /** Machine name to its certificates by alias. */
  private static final Map<String, Map<String, Entry>> STORES = new HashMap<>();

  private static synchronized Map<String, Entry> store(String machine) {
    return STORES.computeIfAbsent(machine, m -> new LinkedHashMap<>());
  }

  private static Entry entry(String alias, String machine) throws AdminException {
    Entry entry = store(machine).get(alias);
    if (entry == null) {
      throw new AdminException(AgsadminLogCode.CERTIFICATE_NOT_FOUND.params(alias, machine));
    }
    return entry;
  }

  /** Runs a certificate step on a machine, handing any failure on as an AdminException. */
  private static <T> T run(String machine, Callable<T> step) throws AdminException {
    try {
      return step.call();
    } catch (AdminException e) {
      throw e;
    } catch (Exception e) {
      String message = AgsadminLogCode.CERTIFICATE_OPERATION_FAILED.params(machine, e.getMessage()).message();
      throw new AdminException(message, e);
    }
  }

  private static ServerMachineConfig config(String machine) throws AdminException {
    return run(machine, () -> SiteManager.getInstance().getServerMachineManager().getServerMachineConfig(machine));
  }

  /** A DER element: tag, length, and the parts as content. */
  private static byte[] der(int tag, byte[]... parts) {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      content.writeBytes(part);
    }
    int n = content.size();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    if (n < 128) {
      out.write(n);
    } else {
      int bytes = n > 0xFFFF ? 3 : n > 0xFF ? 2 : 1;
      out.write(0x80 | bytes);
      for (int i = bytes - 1; i >= 0; i--) {
        out.write(n >> (8 * i));
      }
    }
    out.writeBytes(content.toByteArray());
    return out.toByteArray();
  }

  /** body, signed: SEQUENCE { body, algorithm, BIT STRING signature }. */
  private static byte[] signed(byte[] body, PrivateKey key) throws Exception {
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(key);
    signature.update(body);
    return der(0x30, body, SHA256_RSA, der(0x03, new byte[] {0}, signature.sign()));
  }

  private static byte[] time(Instant instant) {
    return der(0x18, TIME.format(instant).getBytes());
  }

  /**
   * Makes a key pair and a self-signed certificate for it on the machine. Defaults: alias "webserver",
   * RSA, 2048 bits, subject CN=machine name, 365 days. With webServer set, the certificate becomes the
   * machine's web server certificate. The key password and the subject alternative names are not kept.
   */
  public static void generateCertificate(String alias, String keyAlgorithm, int keySize, String keyPassword,
      String dn, int validityDays, ServerMachine machine, boolean webServer, String san) throws AdminException {
    String name = machine.getMachineName();
    String certAlias = alias != null ? alias : DEFAULT_ALIAS;
    if (keyAlgorithm != null && !keyAlgorithm.equalsIgnoreCase("RSA")) {
      throw new AdminException(AgsadminLogCode.UNSUPPORTED_KEY_ALGORITHM.params(keyAlgorithm));
    }
    run(name, () -> {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(keySize > 0 ? keySize : 2048);
      KeyPair keys = generator.generateKeyPair();
      byte[] subject = new X500Principal(dn != null ? dn : "CN=" + name).getEncoded();
      Instant now = Instant.now();
      byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[] {2})),
          der(0x02, BigInteger.valueOf(now.toEpochMilli()).toByteArray()), SHA256_RSA, subject,
          der(0x30, time(now), time(now.plus(validityDays > 0 ? validityDays : 365, ChronoUnit.DAYS))),
          subject, keys.getPublic().getEncoded());
      X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(signed(tbs, keys.getPrivate())));
      store(name).put(certAlias, new Entry(cert, keys.getPrivate()));
      return null;
    });
    if (webServer) {
      config(name).setWebServerCertificateAlias(certAlias);
    }
  }

  public static List<String> listCertificates(ServerMachine machine) {
    return new ArrayList<>(store(machine.getMachineName()).keySet());
  }

  /** The certificate's details, one "name: value" line each. */
  public static List<String> listCertificate(String alias, ServerMachine machine) throws AdminException {
    X509Certificate cert = entry(alias, machine.getMachineName()).cert();
    return Arrays.asList("Alias: " + alias, "Owner: " + cert.getSubjectX500Principal().getName(),
        "Issuer: " + cert.getIssuerX500Principal().getName(),
        "Serial number: " + cert.getSerialNumber().toString(16),
        "Valid from: " + cert.getNotBefore(), "Valid until: " + cert.getNotAfter());
  }

  /** A PKCS#10 request, in PEM, for the certificate's subject and key. */
  public static String generateCSR(String alias, ServerMachine machine) throws AdminException {
    String name = machine.getMachineName();
    Entry entry = entry(alias, name);
    return run(name, () -> {
      if (entry.key() == null) {
        throw new AdminException(AgsadminLogCode.CERTIFICATE_NOT_FOUND.params(alias, name));
      }
      byte[] info = der(0x30, der(0x02, new byte[] {0}), entry.cert().getSubjectX500Principal().getEncoded(),
          entry.cert().getPublicKey().getEncoded(), der(0xA0));
      return "-----BEGIN CERTIFICATE REQUEST-----\n"
          + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(signed(info, entry.key()))
          + "\n-----END CERTIFICATE REQUEST-----\n";
    });
  }

  public static List<Object> exportCertificate(String alias, ServerMachine machine) throws AdminException {
    return exportCertificateLocal(alias, machine.getMachineName());
  }

  /** The certificate in DER: stream, length and file name; machine null means this machine. */
  public static List<Object> exportCertificateLocal(String alias, String machine) throws AdminException {
    String name = machine != null ? machine : ServerMachineManager.getLocalMachineName();
    byte[] der = run(name, () -> entry(alias, name).cert().getEncoded());
    return Arrays.asList(new ByteArrayInputStream(der), der.length, alias + ".cer");
  }

  public static void removeCertificate(String alias, ServerMachine machine) throws AdminException {
    entry(alias, machine.getMachineName());
    store(machine.getMachineName()).remove(alias);
  }

  /** Adds a trusted certificate read from the stream; a reply for the alias's key stays with that key. */
  public static void importCACertificate(String alias, ServerMachine machine, InputStream in, String fileName)
      throws AdminException {
    String name = machine.getMachineName();
    X509Certificate cert =
        run(name, () -> (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
    Entry old = store(name).get(alias);
    boolean reply = old != null && old.key() != null && old.cert().getPublicKey().equals(cert.getPublicKey());
    store(name).put(alias, new Entry(cert, reply ? old.key() : null));
  }

  /** Adds the first key and its certificate of a PKCS#12 file read from the stream, under alias. */
  public static void importExistingCertificate(String alias, String password, ServerMachine machine,
      InputStream in, String fileName) throws AdminException {
    String name = machine.getMachineName();
    Map<String, Entry> read = run(name, () -> load(KeyStore.getInstance("PKCS12"), in, password));
    Entry entry = read.values().stream().filter(e -> e.key() != null).findFirst()
        .orElseThrow(() -> new AdminException(AgsadminLogCode.CERTIFICATE_NOT_FOUND.params(alias, name)));
    store(name).put(alias, entry);
  }

  private static Map<String, Entry> load(KeyStore keyStore, InputStream in, String password) throws Exception {
    char[] pass = password != null ? password.toCharArray() : null;
    keyStore.load(in, pass);
    Map<String, Entry> entries = new LinkedHashMap<>();
    for (String alias : java.util.Collections.list(keyStore.aliases())) {
      Key key = keyStore.isKeyEntry(alias) ? keyStore.getKey(alias, pass) : null;
      entries.put(alias, new Entry((X509Certificate) keyStore.getCertificate(alias), (PrivateKey) key));
    }
    return entries;
  }

  /** Takes the web server's certificates from a key store file in the etc folder (type null: default). */
  public static void updateWebServerKeystoreConfig(String keystorePathInEtc, String password, String type)
      throws AdminException {
    String name = ServerMachineManager.getLocalMachineName();
    Map<String, Entry> read = run(name, () -> {
      try (InputStream in = new FileInputStream(new File(PathFinder.getEtcDir(false), keystorePathInEtc))) {
        return load(KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType()), in, password);
      }
    });
    store(name).putAll(read);
  }

  public static void enableSSL(boolean enable, ServerMachine machine) throws AdminException {
    config(machine.getMachineName()).setSSLEnabled(enable);
  }

  /**
   * Switches SSL on this machine; resetAll first drops its certificates, and a given key store file
   * is loaded as with updateWebServerKeystoreConfig.
   */
  public static void enableSSLLocal(Boolean enable, String keystorePathInEtc, String password,
      boolean makeSelfTrusting, boolean resetAll) throws AdminException {
    String name = ServerMachineManager.getLocalMachineName();
    if (resetAll) {
      store(name).clear();
    }
    if (keystorePathInEtc != null) {
      updateWebServerKeystoreConfig(keystorePathInEtc, password, null);
    }
    config(name).setSSLEnabled(enable);
  }

  /** Moves the machine's certificates to its new name. */
  public static synchronized void renameMachine(String oldName, String newName) {
    Map<String, Entry> certificates = STORES.remove(oldName);
    if (certificates != null) {
      STORES.put(newName, certificates);
    }
  }

  public static boolean isSSLEnabledLocal() throws AdminException {
    return config(ServerMachineManager.getLocalMachineName()).isSSLEnabled();
  }

  /** Switches SSL off on this machine; resetAll also drops its certificates. */
  public static void removeSSLConfigurationLocal(boolean resetAll) throws AdminException {
    String name = ServerMachineManager.getLocalMachineName();
    config(name).setSSLEnabled(false);
    if (resetAll) {
      store(name).clear();
    }
  }

  /** The web servers run in this process and take changes at once; there is nothing to restart. */
  public static void restartServersLocal() {
  }
}
