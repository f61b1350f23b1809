package com.velledex.http;

/**
 * An HTTP transport could not reach its target.
 */
public class HttpTransportException extends Exception {

  private static final long serialVersionUID = 1L;
}
