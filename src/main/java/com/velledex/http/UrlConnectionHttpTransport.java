/*
 * Sends one HTTP request per execute call through HttpURLConnection, making up to three attempts.
 * connect only records protocol, host and port, which execute and baseUrl read later, so connect
 * must be called first. Each attempt builds the URL, opens a connection, copies the headers,
 * optionally checks the server certificate and streams the body. readResponse then turns the
 * status line and headers into a ResponseModel, and the body is read into it. closeConnection
 * releases the previous attempt at the top of each loop and the last attempt before returning.
 */
package com.velledex.http;

import com.velledex.settings.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class UrlConnectionHttpTransport implements HttpTransport {

  private static final Logger LOG = Logger.getLogger(UrlConnectionHttpTransport.class.getName());

  // connection parameters
  private String mProtocol;
  private String mHost;
  private int mPort;

  private String mPath;
  private String mExtra;

  private Proxy mProxy = Proxy.NO_PROXY;
  /**
   * Total attempts per execute, not extra retries: 3 means tries numbered 0, 1 and 2.
   */
  private final int MAX_RETRIES = 3;

  @Override
  public final HttpSession connect(String protocol, String host, int port, String path, String extra)
      throws HttpTransportException {

    // Overwrites any earlier values; execute reads these fields on every attempt instead of
    // capturing them once.
    mProtocol = protocol;
    mHost = host;
    mPort = port;

    mPath = path;
    mExtra = extra;

    // Nothing needed for URL connection

    return new HttpSession() {
    };
  }

  @Override
  public final ResponseModel execute(HttpRequest request, long timeout, int option, int payloadLength,
                                     CertificateChecker certChecker /* only used in https mode */)
      throws IOException, TimeoutException, ParseException {

    // Declared outside the loop so each attempt can close what the previous one left, and the
    // closeConnection after the loop reaches the last attempt.
    HttpURLConnection connection = null;
    OutputStream outputStream = null;
    InputStream inputStream = null;
    ResponseModel response = null;

    // Retry until a response is obtained
    for (int numTries = 0; numTries < MAX_RETRIES; numTries++) {
      // Close whatever is left from a previous attempt
      closeConnection(connection, outputStream, inputStream);

      // Setting up connection
      URL url = null;
      try {
        url = new URL(mProtocol, mHost, mPort, request.getPath(true));
        if (DeviceInfo.usePlatformConnection()) {
          connection = (HttpURLConnection) url.openConnection();
        } else {
          // The factory is told whether to build a TLS connection; its key and algorithm failures
          // surface below as KeyManagementException or NoSuchAlgorithmException.
          boolean isSecureConnection = mProtocol.equalsIgnoreCase("HTTPS");
          connection = HttpConnectionFactory.create(url, isSecureConnection);
        }
        connection.setRequestMethod(request.line.method);
        connection.setReadTimeout((int) timeout);
        // Auto-redirect
        boolean followRedirects =
            (option & HttpTransport.TransportOption.NO_AUTO_REDIRECT.mask) == 0;
        if (!followRedirects) {
          connection.setInstanceFollowRedirects(false);
        }
      } catch (MalformedURLException e) {
        // A bad URL is not retried, because every attempt would build the same one; it is reported
        // as a ParseException at offset 0.
        throw new ParseException("Error building URL, (" + describeException(e) + ") " +
            baseUrl() + " file=" + request.getPath(true), 0);
      } catch (IOException e) {
        // Opening failures are retried until the last try, whose exception propagates unchanged.
        if (numTries < MAX_RETRIES - 1) {
          LOG.warning("HttpURLConnection.openConnection " + baseUrl() +
              " - IOException (" + describeException(e) + ") Try " +
              (numTries + 1) + " of " + MAX_RETRIES);
          continue; // Retry
        } else {
          throw e; // No more tries
        }
      } catch (KeyManagementException e) {
        LOG.warning("HttpURLConnection.openConnection " + baseUrl() +
            " - KeyManagementException (" + describeException(e));
        // TLS setup failures are not retried and are rethrown as IOException carrying the
        // description.
        throw new IOException("Error configuring SSLSocketFactoryEx (" + describeException(e) + ") " + baseUrl());
      } catch (NoSuchAlgorithmException e) {
        LOG.warning("HttpURLConnection.openConnection " + baseUrl() +
            " - NoSuchAlgorithmException (" + describeException(e));
        throw new IOException("Error configuring SSLSocketFactoryEx (" + describeException(e) + ") " + baseUrl());
      }

      // Request headers
      if (payloadLength > 0 &&
          request.getHeaders().getHeader(HttpHeaders.HeaderName.CONTENT_TYPE) == null) {
        request.getHeaders().setHeader(
            HttpHeaders.HeaderName.CONTENT_TYPE,
            "text/html; charset=utf-8");
      }

      // Headers must be added before the connection connects, since HttpURLConnection rejects
      // request property changes afterwards.
      applyRequestHeaders(connection, request);

      // Request body
      if (payloadLength > 0) {
        assert (request.getBody() != null) && (request.getBody().length == payloadLength);
        connection.setDoOutput(true);
        // Fixed-length streaming must be set before connect, which is why it comes ahead of the
        // certificate check.
        connection.setFixedLengthStreamingMode(payloadLength);

        if (mProtocol.equalsIgnoreCase("HTTPS") && certChecker != null) {
          // Connecting early lets certChecker inspect the server certificate before any body bytes
          // are written; a failed check throws an IOException that is not retried.
          connection.connect();

          if (!certChecker.isValid((HttpsURLConnection) connection)) {
            LOG.severe("Certificate not valid for " + url.getHost());
            closeConnection(connection, outputStream, inputStream);
            throw new IOException("Certificate not valid for " + url.getHost());
          }
        }
        try {
          // A failed body write closes this attempt and propagates without a retry.
          outputStream = connection.getOutputStream();
          outputStream.write(request.getBody(), 0, payloadLength);
          outputStream.flush();
        } catch (IOException e) {
          LOG.severe("Request body cannot be written to the output stream " + baseUrl() + e);
          closeConnection(connection, outputStream, inputStream);
          throw e;
        }

      } else if (mProtocol.equalsIgnoreCase("HTTPS")
          && certChecker != null) {
        connection.connect();

        if (!certChecker.isValid((HttpsURLConnection) connection)) {
          LOG.severe("Certificate not valid for " + url.getHost());
          closeConnection(connection, outputStream, inputStream);
          throw new IOException("Certificate not valid for " + url.getHost());
        }
      }
      // Response headers
      try {
        // getResponseCode sends the request. Only a 200 reads the normal stream; any other code,
        // including other 2xx codes, uses the error stream, which is null when the server sent no
        // error body, hence the null test below.
        inputStream = connection.getResponseCode() == HttpURLConnection.HTTP_OK ?
                      connection.getInputStream() :
                      connection.getErrorStream();
        response = readResponse(request, connection);

        if (inputStream != null) {
          response.readBody(inputStream);
        }
        break; // Exit the loop once a response is obtained
      } catch (ParseException e) {
        // A malformed response is retried; on the last try the attempt is closed and the
        // ParseException propagates.
        if (numTries < MAX_RETRIES - 1) {
          LOG.warning(
              "HttpURLConnection.getResponseHeaders " + baseUrl() + " - ParseException (" +
                  describeException(e) + ") Try " + (numTries + 1) + " of " + MAX_RETRIES);
          continue; // Retry
        } else {
          closeConnection(connection, outputStream, inputStream);
          throw e; // No more tries
        }
      } catch (IOException e) {
        // Retry when connection fails
        if (numTries < MAX_RETRIES) {
          LOG.warning(
              "HttpURLConnection.getInputStream " + baseUrl() + " - IOException (" +
                  describeException(e) + ") Try " + (numTries + 1) + " of " + MAX_RETRIES);
          continue; // Retry
        } else {
          break;
        }
      }
    }
    // Releases the last attempt, including the one that produced the returned response, so the
    // body must already be read into response.
    closeConnection(connection, outputStream, inputStream);

    // response holds the value from the last attempt that got past readResponse; if none did, the
    // call ends in TimeoutException.
    if (response != null) {
      return response;
    } else {
      // No response was obtained / an exception is thrown
      throw new TimeoutException("No response for: url=" + baseUrl());
    }
  }

  /**
   * Any argument may be null; the connection is disconnected before the streams are closed, and
   * IOExceptions from closing are only logged.
   */
  private static void closeConnection(
      HttpURLConnection connection, OutputStream outputStream, InputStream inputStream) {
    if (connection != null) {
      connection.disconnect();
    }
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException e) {
        LOG.severe("Closing Output Stream" + " - IOException " + e);
      }
    }
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {
        LOG.severe("Closing Input Stream" + " - IOException " + e);
      }
    }
  }

  private String baseUrl() {
    return mProtocol + "://" + mHost + ":" + mPort;
  }

  /**
   * Returns a non-empty localized message, else the cause's toString, else the class name; an
   * IOException with neither message nor cause yields IOException.
   */
  private static String describeException(Exception e) {
    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().length() > 0) {
      return e.getLocalizedMessage();
    } else if (e.getCause() != null) {
      return e.getCause().toString();
    } else {
      return e.getClass().getSimpleName();
    }
  }

  private static ResponseModel readResponse(HttpRequest aRequest, HttpURLConnection con)
      throws ParseException {

    // HttpURLConnection lists the status line, such as HTTP/1.1 200 OK, under the null key;
    // without it the response is rejected as a ParseException, which execute retries.
    Map<String, List<String>> headers = con.getHeaderFields();
    assert headers.get(null) != null;
    if ((headers == null) || (headers.get(null) == null)) {
      throw new ParseException("Missing Status Line", 0);
    }

    ResponseModel.HttpStatusLine statusLine =
        new ResponseModel.HttpStatusLine(headers.get(null).get(0));

    ResponseModel response = new ResponseModel(aRequest, statusLine.statusCode, statusLine.reason);

    // Each value of a multi-valued header is added separately, so repeated headers such as
    // Set-Cookie survive; the null-key status line is skipped.
    for (Map.Entry<String, List<String>> entry : headers.entrySet()){
      if (entry.getKey() != null) {
        for (String value : entry.getValue()) {
          response.getHeaders().addHeader(entry.getKey(), value);
        }
      }
    }
    return response;
  }

  private static void applyRequestHeaders(HttpURLConnection connection, HttpRequest request) {

    assert request.getHeaders() != null;

     // addRequestProperty appends rather than replaces, so a header the connection already has
     // gains a second value.
     for (Map.Entry<String, String> entry : request.getHeaders().toMap().entrySet()) {
       connection.addRequestProperty(entry.getKey(), entry.getValue());
     }
  }
}
