package com.velledex.proxyserver;

import com.velledex.settings.Callback;

import java.nio.ByteBuffer;

/**
 * A pooled buffer that one packet read from the tunnel is read into. {@link #release()} hands it
 * back to its {@link BufferPool}.
 */
public final class RawPacket {
  public final int id;
  public final ByteBuffer buffer;
  /** The same buffer as {@link #buffer}. */
  public final ByteBuffer data;
  /** Set by whoever keeps the packet past its dispatch; the pool clears it on hand-out. */
  public volatile boolean inUse;
  private final Callback<Object> returnCallback;

  public RawPacket(int id, int size, Callback<Object> returnCallback) {
    this.id = id;
    this.buffer = ByteBuffer.allocate(size);
    this.data = buffer;
    this.returnCallback = returnCallback;
  }

  public int getId() {
    return id;
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }

  public boolean isRetained() {
    return inUse;
  }

  public void release() {
    returnCallback.callback(new BufferPool.BufferReturn(this, null));
  }
}
