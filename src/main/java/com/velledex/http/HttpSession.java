package com.velledex.http;

/**
 * A connection made by HttpTransport.connect.
 */
public interface HttpSession {
}
