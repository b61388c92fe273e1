// Stand-in for the GIS server platform: hashing, password hashing and signing on the JDK.
package com.esri.arcgis.discovery.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class HashUtil {
  private static final SecureRandom RANDOM = new SecureRandom();

  /** SHA-256 of the text, in hex. */
  public static String getSHAHash(String text) {
    return HexFormat.of().formatHex(sha256(text));
  }

  static byte[] sha256(String text) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public static byte[] randomBytes(int n) {
    byte[] b = new byte[n];
    RANDOM.nextBytes(b);
    return b;
  }

  /** Salted PBKDF2 hash of a password, as "salt$hash" in hex. */
  public static String hashPassword(String password) {
    return hashPassword(password, randomBytes(16));
  }

  private static String hashPassword(String password, byte[] salt) {
    try {
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
      byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      return HexFormat.of().formatHex(salt) + "$" + HexFormat.of().formatHex(hash);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Whether the password matches a hash made by hashPassword. */
  public static boolean checkPassword(String password, String stored) {
    if (password == null || stored == null || stored.indexOf('$') < 0) {
      return false;
    }
    String again = hashPassword(password, HexFormat.of().parseHex(stored.substring(0, stored.indexOf('$'))));
    return MessageDigest.isEqual(again.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
  }

  /** URL-safe base64 of the text, a dot and its HMAC under the key. */
  public static String sign(byte[] key, String text) {
    String data = Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    return data + "." + hmac(key, data);
  }

  /** The text that sign made under this key; null if value was not made so. */
  public static String unsign(byte[] key, String value) {
    int dot = value == null ? -1 : value.indexOf('.');
    if (dot < 0 || !hmac(key, value.substring(0, dot)).equals(value.substring(dot + 1))) {
      return null;
    }
    return new String(Base64.getUrlDecoder().decode(value.substring(0, dot)), StandardCharsets.UTF_8);
  }

  /** HMAC-SHA256 of the data under the key, URL-safe base64. */
  private static String hmac(byte[] key, String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
