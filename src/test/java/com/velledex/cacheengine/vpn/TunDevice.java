package com.velledex.cacheengine.vpn;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import sun.misc.Unsafe;

/**
 * A tun device made of a connected pair of Unix sockets: the service reads and writes one end
 * through the descriptor that establish() returns, the test the other (appSide).
 */
final class TunDevice {

  static SocketChannel appSide;
  static SocketChannel serviceSide;
  static FileDescriptor serviceFd;
  static int serviceFdInt = -1;
  static ParcelFileDescriptor iface;
  /** What fromFd() gives for the service's descriptor, as the readiness check asks for one. */
  static ParcelFileDescriptor duplicate;
  static final Set<ParcelFileDescriptor> handles = Collections.newSetFromMap(new IdentityHashMap<>());

  private TunDevice() {
  }

  static synchronized ParcelFileDescriptor open() throws IOException {
    Path path = Files.createTempDirectory("tun").resolve("tun");
    try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
      server.bind(UnixDomainSocketAddress.of(path));
      appSide = SocketChannel.open(UnixDomainSocketAddress.of(path));
      serviceSide = server.accept();
    }
    try {
      // No public API gives a socket's descriptor, and java.base is not opened to tests.
      Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
      theUnsafe.setAccessible(true);
      Unsafe unsafe = (Unsafe) theUnsafe.get(null);
      Field fd = Class.forName("sun.nio.ch.SocketChannelImpl").getDeclaredField("fd");
      serviceFd = (FileDescriptor) unsafe.getObject(serviceSide, unsafe.objectFieldOffset(fd));
      serviceFdInt = unsafe.getInt(serviceFd, unsafe.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd")));
    } catch (ReflectiveOperationException e) {
      throw new IOException(e);
    }
    iface = handle();
    duplicate = handle();
    return iface;
  }

  /** A ParcelFileDescriptor that the shadow maps onto the service's end. */
  private static ParcelFileDescriptor handle() throws IOException {
    File file = File.createTempFile("tun", ".fd");
    ParcelFileDescriptor handle = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    handles.add(handle);
    return handle;
  }

  static boolean isOpen() {
    return serviceSide != null && serviceSide.isOpen();
  }

  /** Closing the interface ends the service's end, which ends any read blocked on it. */
  static synchronized void closeServiceSide() throws IOException {
    if (serviceSide != null) {
      serviceSide.close();
    }
  }

  /**
   * Writes one IP packet into the tunnel, as an app would send it, and waits until the service has
   * read it: a socket pair keeps no packet bounds, so one read would take packets sent together.
   */
  static void send(ByteBuffer packet) throws IOException, InterruptedException {
    while (packet.hasRemaining()) {
      appSide.write(packet);
    }
    while (isOpen() && new FileInputStream(serviceFd).available() > 0) {
      Thread.sleep(1);
    }
  }

  /** Reads the next IPv4 packet the service wrote, split by the header's total length. */
  static ByteBuffer receive(long timeoutMs) throws IOException, InterruptedException {
    ByteBuffer header = ByteBuffer.allocate(4);
    if (!readFully(header, timeoutMs)) {
      return null;
    }
    int length = header.getShort(2) & 0xffff;
    ByteBuffer packet = ByteBuffer.allocate(length);
    packet.put(header.array());
    readFully(packet, timeoutMs);
    packet.flip();
    return packet;
  }

  private static boolean readFully(ByteBuffer buffer, long timeoutMs) throws IOException, InterruptedException {
    appSide.configureBlocking(false);
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (buffer.hasRemaining()) {
      if (appSide.read(buffer) < 0 || System.currentTimeMillis() > deadline) {
        return false;
      }
      if (buffer.hasRemaining()) {
        Thread.sleep(5);
      }
    }
    return true;
  }
}
