/*
 * Accepts TCP connections and spreads their handlers over ChannelWorker threads. start builds and
 * starts the workers, then binds the listening socket and spawns an accept thread that turns each
 * client into a handler through the configured factory and schedules it round-robin. shutdown
 * closes the listener, then stops and joins each worker before clearing the array, and start may
 * only be called again after that. Domain decisions from elsewhere come in through allowDomain and
 * blockDomain, which offer the request id to each worker until one claims it. The workers array
 * and nextWorker are guarded by synchronizing on description.
 */
package com.velledex.connector;

import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.settings.DebugFlags;
import com.velledex.settings.logging.LoggerProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.slf4j.Logger;

public class TcpConnector implements ConnectionTracker {

    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(TcpConnector.class.getSimpleName());
    /**
     * Null before start and after shutdown; non-null means workers are running.
     */
    private ChannelWorker[] workers;
    /**
     * Cycles through worker indexes: with three workers it goes 0, 1, 2, 0.
     */
    private int nextWorker = 0;
    private final ConnectorConfig config;
    private final String description;
    /**
     * A thread dump is written to this prefix plus the current milliseconds and ".txt".
     */
    public static final String tracePathPrefix = AppDirectories.USER_DIR.getPath() + "/logs/tracedump-";
    private ForegroundAppHandler proxyServer;
    /** Accepts the connections made to config.host:config.port; null while not listening. */
    private ServerSocketChannel listener;

    public TcpConnector(ConnectorConfig config) {
        this.config = config;
        // Also used as the monitor that guards workers and nextWorker.
        description = "TcpServer on port " + config.port;
    }

    /**
     * Starts as many workers as config.workers. Connections are assigned to
     * the ChannelWorkers in a round-robin fashion; each worker (thread) runs
     * its own selector.
     */
    public final void start(DomainBlacklist domainRequestListener, ForegroundAppHandler server, SocketProtector vpnListener) {
        // A second start without shutdown in between is refused.
        if (workers != null) {
            throw new UnsupportedOperationException("Please shutdown connector!");
        }
        if (logger.isInfoEnabled()) {
            logger.info("Starting " + description + " with " + config.workers + " workers");
        }
        proxyServer = server;
        // ConnectorConfig always sets workers to 1, so a single worker runs.
        workers = new ChannelWorker[config.workers];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new ChannelWorker(i, domainRequestListener, server, vpnListener);
        }

        // Workers are started before the listener opens, so every accepted connection has a thread
        // to go to.
        for (ChannelWorker channelWorker : workers) {
            channelWorker.start();
        }
        // A failed bind is only logged, and start still reports the connector as started.
        listen();
        if (logger.isInfoEnabled()) {
            logger.info(description + " started");
        }
    }

    /**
     * Listens on the config's host (every address when null) and port; each accepted connection
     * gets its handler from the config's handler factory and is scheduled. A port that can't be
     * had leaves the connector without a listener.
     */
    private void listen() {
        final ServerSocketChannel server;
        try {
            server = ServerSocketChannel.open();
            // Kept before bind so closeListener can close the open channel when bind fails.
            listener = server;
            // A null host binds every local address; port 0 lets the system pick a free port.
            server.bind(config.host == null ? new InetSocketAddress(config.port)
                    : new InetSocketAddress(config.host, config.port));
        } catch (IOException e) {
            logger.error("Can't listen on port " + config.port, e);
            closeListener();
            return;
        }
        new Thread("TcpConnector-accept-" + config.port) {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Blocks until a client arrives; when shutdown closes the server this
                        // throws and ends the loop.
                        SocketChannel client = server.accept();
                        ChannelHandler handler = config.handlerFactory.createHandler(client,
                                (InetSocketAddress) client.getRemoteAddress(), (InetSocketAddress) client.getLocalAddress());
                        // A null handler from the factory refuses the connection by closing it.
                        if (handler == null) {
                            client.close();
                        } else {
                            schedule(handler);
                        }
                    }
                } catch (IOException e) {
                    // A closed server means shutdown stopped accepting, so that case is not logged
                    // as an error.
                    if (server.isOpen()) {
                        logger.error("Accept failed on " + description, e);
                    }
                }
            }
        }.start();
    }

    /**
     * Can be called repeatedly; the field is nulled after the first close.
     */
    private void closeListener() {
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException e) {
                logger.warn("Closing the listener of " + description, e);
            }
            listener = null;
        }
    }

    /**
     * Shutdown all workers. Closes all connections the ChannelWorkers were
     * handling.
     */
    public final void shutdown() {
        if (workers == null) {
            logger.warn(description + " already been shutdown");
            return;
        }
        logger.warn("Starting shutdown " + description);
        // The listener is closed first so no new connections are accepted while workers stop.
        closeListener();
        for (ChannelWorker worker : workers) {
            logger.warn("Stopping worker {}", worker.getName());
            worker.stopRequested = true;
            // The interrupt wakes the worker from select, and join waits for its run to close its
            // handlers and selector.
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; later joins then throw at once, so the remaining
                // workers are signalled but not waited for.
                Thread.currentThread().interrupt();
            }
        }
        // Cleared under the same lock as schedule, so schedule never indexes an array that is
        // being dropped.
        synchronized (description) {
            workers = null;
        }
        logger.warn(description + " was shutdown");
    }

    /**
     * Find a worker for the channel handler
     *
     * @param handler the channel handler to add
     */
    @Override
    public final void schedule(ChannelHandler handler) {
        // Stays false only when no workers exist, before start or after shutdown, since enqueue
        // always returns true.
        boolean didSchedule = false;
        if (logger.isDebugEnabled()) {
            logger.debug("{} scheduling, workers={} workerIndex={}", handler,
                    Arrays.toString(workers), nextWorker);
        }
        synchronized (description) {
            if (workers != null) {
                didSchedule = workers[nextWorker].enqueue(handler);
                if (logger.isInfoEnabled()) {
                    logger.info(handler + " was assigned to worker #: " + nextWorker);
                }
                // Round-robin: with two workers, successive handlers go to 0, 1, 0, 1.
                nextWorker = (nextWorker + 1) % workers.length;
            }
        }
        if (!didSchedule) {
            logger.error("Unable to schedule " + handler + " restarting");
            // The thread dump is optional; the failure is reported either way.
            if (proxyServer.getSettings().isThreadDumpEnabled()) {
                try {
                    DebugFlags.dumpThreads(tracePathPrefix + System.currentTimeMillis() + ".txt");
                } catch (IOException e) {
                    logger.error("Error writing thread dump");
                }
            }
            proxyServer.reportFailure("ChannelServerWorker not responding");
        }

    }

    /**
     * Works on a snapshot of the workers array; the first worker holding the request blocks it,
     * and an unknown id or a stopped connector does nothing.
     */
    public final void blockDomain(int requestId, String domain) {
        final ChannelWorker[] current = workers;
        if (current != null) {
            for (ChannelWorker worker : current) {
                if (worker.resolveDomain(requestId, false, domain)) {
                    break;
                }
            }
        }
    }

    /**
     * Same search as blockDomain, but the claiming worker allows the domain.
     */
    public final void allowDomain(int requestId, String domain) {
        final ChannelWorker[] current = workers;
        if (current != null) {
            for (ChannelWorker worker : current) {
                if (worker.resolveDomain(requestId, true, domain)) {
                    break;
                }
            }
        }
    }
}
