/*
 * Hostname verifier that rejects a null hostname or null session, and otherwise hands the check to
 * the platform's default HTTPS hostname verifier.
 */
package com.valritro.yooo.common.hpptsTrust;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrustHostnameVerifier implements HostnameVerifier {
  @Override
  public boolean verify(String hostname, SSLSession session) {
    //使用系统默认的hostname校验
    if (hostname == null || session == null) {
      return false;
    }
    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
  }
}
