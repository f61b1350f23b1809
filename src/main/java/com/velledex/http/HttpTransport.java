package com.velledex.http;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

/**
 * Sends HTTP requests to one target: connect names the target, execute sends a request there and
 * reads the response.
 */
public interface HttpTransport {

  /** Options of execute, combined as a bit mask. */
  enum TransportOption {
    /** Redirects are handed back instead of being followed. */
    NO_AUTO_REDIRECT(1);

    public final int mask;

    TransportOption(int mask) {
      this.mask = mask;
    }
  }

  HttpSession connect(String protocol, String host, int port, String path, String extra)
      throws HttpTransportException;

  /**
   * Sends request with the first payloadLength bytes of its body and reads the response; a
   * certChecker, when given, must accept the server of an https target.
   */
  ResponseModel execute(HttpRequest request, long timeout, int option, int payloadLength,
                        CertificateChecker certChecker)
      throws IOException, TimeoutException, ParseException;
}
