package com.velledex.http;

import javax.net.ssl.HttpsURLConnection;

/**
 * Decides whether the server certificate of a connected https connection is trusted.
 */
public interface CertificateChecker {

  boolean isValid(HttpsURLConnection connection);
}
