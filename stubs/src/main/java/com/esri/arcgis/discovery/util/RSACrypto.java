// Stand-in for the GIS server platform: RSA encryption under a public key given as hex modulus
// and exponent.
package com.esri.arcgis.discovery.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HexFormat;
import javax.crypto.Cipher;

public class RSACrypto {
  private final PublicKey key;

  public RSACrypto(String modulus, String exponent) throws GeneralSecurityException {
    key = KeyFactory.getInstance("RSA").generatePublic(
        new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
  }

  /** The text encrypted with RSA and PKCS#1 padding, in hex. */
  public String encrypt(String text) throws GeneralSecurityException {
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(Cipher.ENCRYPT_MODE, key);
    return HexFormat.of().formatHex(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }
}
