package com.velledex.connector;

/** Gives the socket protector the connector's channels use. */
public interface ConfigProvider {

    SocketProtector getConfig();
}
