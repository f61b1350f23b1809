/*
 * Abstraction used to fetch a URL with connect and request timeouts. It reports failures as
 * FetchException, with FetchTimeoutException as the timeout subtype that callers can catch first.
 */
package com.velledex.proxyserver;

import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;

import java.net.URL;

public interface HttpClient {

    public ResponseModel fetch(URL url, HttpRequest request, int connectTimeout, int requestTimeout)
            throws FetchException;

    public class FetchException extends Exception {

        public FetchException(String message) {
            super(message);
        }
    }

    public final class FetchTimeoutException extends FetchException {

        public FetchTimeoutException(String message) {
            super(message);
        }
    }

}
