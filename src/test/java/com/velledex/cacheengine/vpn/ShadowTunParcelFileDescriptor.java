package com.velledex.cacheengine.vpn;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/** Maps the descriptors TunDevice hands out onto the service's end of its socket pair. */
@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {

  @RealObject
  private ParcelFileDescriptor descriptor;

  @Implementation
  protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
    if (fd != TunDevice.serviceFdInt || !TunDevice.isOpen()) {
      throw new IOException("Not an open tun descriptor: " + fd);
    }
    return TunDevice.duplicate;
  }

  @Override
  @Implementation
  protected FileDescriptor getFileDescriptor() {
    return TunDevice.handles.contains(descriptor) ? TunDevice.serviceFd : super.getFileDescriptor();
  }

  @Override
  @Implementation
  protected int getFd() {
    return TunDevice.handles.contains(descriptor) ? TunDevice.serviceFdInt : super.getFd();
  }

  /** Closing the handle establish() returned closes the interface; a duplicate stays usable. */
  @Override
  @Implementation
  protected void close() throws IOException {
    if (descriptor == TunDevice.iface) {
      TunDevice.closeServiceSide();
    } else if (!TunDevice.handles.contains(descriptor)) {
      super.close();
    }
  }
}
