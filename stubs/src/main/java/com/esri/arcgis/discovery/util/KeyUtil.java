// Stand-in for the GIS server platform: encrypts a secret under the site's key.
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.security.AESCryptographer;

public final class KeyUtil {

  /** AES encryption of the text under the site key, in URL-safe base64 or, if not, plain base64. */
  public static String encryptKey(String text, boolean urlSafe) throws Exception {
    String s = new AESCryptographer(SiteManager.getInstance().getConfigStore().getSiteKey()).encrypt(text);
    return urlSafe ? s : s.replace('-', '+').replace('_', '/');
  }
}
