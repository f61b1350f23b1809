package com.velledex.net.probe;

import com.velledex.net.probe.socket.SocketAddressFactory;
import com.velledex.settings.Callback;
import com.velledex.settings.logging.LoggerProvider;

import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;

/**
 * Tries a TCP connection on a background thread and reports whether it was blocked: true when it
 * could not be made within the timeout, false when it was.
 */
public final class ConnectionTester {

    private static final Logger logger = LoggerProvider.INSTANCE.getLogger("ConnectionTester");

    private ConnectionTester() {
    }

    public static void runTest(final String host, final int port, final int timeoutMs,
                               final SocketAddressFactory addressFactory,
                               final Callback<Boolean> blockedHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean blocked;
                try (Socket socket = new Socket()) {
                    socket.connect(addressFactory.resolveAddress(socket, host, port), timeoutMs);
                    blocked = false;
                } catch (IOException e) {
                    logger.warn("Connection test to {}:{} failed: {}", host, port, e.toString());
                    blocked = true;
                }
                blockedHandler.callback(blocked);
            }
        }, "ConnectionTester").start();
    }
}
