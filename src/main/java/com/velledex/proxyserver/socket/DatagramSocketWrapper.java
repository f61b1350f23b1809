package com.velledex.proxyserver.socket;

import java.net.DatagramSocket;

/** Hands a UDP channel's socket to the code that binds it to a network. */
public final class DatagramSocketWrapper {

  private final DatagramSocket socket;

  public DatagramSocketWrapper(DatagramSocket socket) {
    this.socket = socket;
  }

  public DatagramSocket getSocket() {
    return socket;
  }
}
