package com.velledex.cacheengine.vpn;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** poll() for the tun's descriptor, which Robolectric lacks: readable once the socket holds data. */
@Implements(Os.class)
public class ShadowTunOs {

  @Implementation
  protected static int poll(StructPollfd[] fds, int timeoutMs) throws InterruptedException {
    long deadline = System.currentTimeMillis() + timeoutMs;
    do {
      int ready = 0;
      for (StructPollfd pollfd : fds) {
        if (pollfd.fd == TunDevice.serviceFd && TunDevice.isOpen() && available() > 0) {
          pollfd.revents = (short) OsConstants.POLLIN;
          ready++;
        }
      }
      if (ready > 0) {
        return ready;
      }
      Thread.sleep(5);
    } while (System.currentTimeMillis() < deadline);
    return 0;
  }

  private static int available() {
    try {
      return new FileInputStream(TunDevice.serviceFd).available();
    } catch (IOException e) {
      return 0;
    }
  }
}
