package com.velledex.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Opens the transport's own connections, past any system proxy; a secure one gets its own TLS
 * context.
 */
final class HttpConnectionFactory {

  private HttpConnectionFactory() {
  }

  static HttpURLConnection create(URL url, boolean secure)
      throws IOException, KeyManagementException, NoSuchAlgorithmException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
    if (secure) {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, null, null);
      ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
    }
    return connection;
  }
}
