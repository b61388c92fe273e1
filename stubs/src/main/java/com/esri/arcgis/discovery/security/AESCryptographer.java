// Stand-in for the GIS server platform: AES-GCM encryption under a key derived from a shared secret.
package com.esri.arcgis.discovery.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptographer {
  private final SecretKeySpec key;

  public AESCryptographer(String sharedKey) {
    key = new SecretKeySpec(HashUtil.sha256(sharedKey), "AES");
  }

  /** URL-safe base64 of a random 12-byte IV followed by the cipher text. */
  public String encrypt(String text) throws GeneralSecurityException {
    byte[] iv = HashUtil.randomBytes(12);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
    byte[] out = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
    return Base64.getUrlEncoder().encodeToString(ByteBuffer.allocate(12 + out.length).put(iv).put(out).array());
  }

  public String decrypt(String encrypted) throws GeneralSecurityException {
    byte[] in = Base64.getUrlDecoder().decode(encrypted);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
    return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
  }
}
