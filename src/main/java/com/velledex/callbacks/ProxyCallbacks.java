package com.velledex.callbacks;

/** The caller of a request handler, which the handler keeps while it serves the request. */
public interface ProxyCallbacks {
}
