package com.velledex.service;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The source of connection-change events the proxy platform is given.
 */
@Singleton
public class ConnectionChangeEventSource {

    @Inject
    public ConnectionChangeEventSource() {
    }
}
