package com.velledex.connector;

public final class ConnectorConfig {

  final String host;

  /**
   * TCP port to listen on.
   */
  final int port;

  /**
   * ChannelWorker thread pool size.
   */
  final int workers;

  /**
   * Channel handler factory for connector.
   */
  final HandlerFactory handlerFactory;

  /**
   * Create new ConnectorConfig.
   *
   * @param host           the host
   * @param port           port to open, must not be negative
   * @param handlerFactory factory to instantiate new channel handlers
   */
  public ConnectorConfig(String host, int port, HandlerFactory handlerFactory) {

    // Port 0 passes this check; only negative ports are rejected.
    if (port < 0) {
      throw new IllegalArgumentException("Port can't be negative!");
    } else if (handlerFactory == null) {
      // A missing factory fails here rather than when a handler is first needed. host is not
      // checked and may be null.
      throw new NullPointerException("Please specify handler factory!");
    }

    this.host = host;
    this.port = port;
    // The worker count is fixed at 1 whatever the caller wants.
    this.workers = 1;
    this.handlerFactory = handlerFactory;
  }
}
