package com.velledex.core.io;

import java.io.Closeable;
import java.io.IOException;

public final class PcapUtils {

  private PcapUtils() {
  }

  /** Closes {@code closeable} if it is not null, ignoring any IOException. */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // Ignore
    }
  }
}
