/*
 * Runs one NIO selector on its own thread. Each pass starts the handlers queued through enqueue,
 * selects, hands each selected or key-manager-pending key to its ChannelHandler, then sweeps every
 * registered key for timeouts, orphans and closed channels. Proxy connections are checked per app.
 * When request-level blacklisting is on, a connection whose host is a blacklist candidate is
 * parked with no interest until resolveDomain, called from another thread, allows or blocks it. A
 * selector that keeps returning with nothing selected is pruned, or closed and reopened.
 */
package com.velledex.connector;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.ProxyConnection;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.SpinDetector;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

/**
 * Other threads reach a worker only through pendingTasks, pendingDomains, stopRequested and
 * selector wakeups under selectorLock; everything else is used from run alone.
 */
final class ChannelWorker extends Thread {

    /**
     * Stays null until run assigns it, so code that logs relies on being reached from the run loop
     * or from a connection it parked.
     */
    private Logger logger = null;
    /**
     * Opened in run and replaced when a spinning selector is reopened; other threads read it only
     * under selectorLock, and only to call wakeup.
     */
    private Selector selector;
    /**
     * Recreated together with each selector; its pendingKeys are processed after the selected keys
     * on every pass.
     */
    private KeyManager keyManager;

    /**
     * Guards the selector. Prevents races between another thread calling
     * wakeup and the selector being reopened.
     */
    private Object selectorLock = new Object();
    /**
     * May be null, in which case the request-level blacklist check in processKey is skipped and
     * nothing is ever parked.
     */
    private final DomainBlacklist blacklist;
    /**
     * Request id to parked connection; the worker thread adds entries in processKey and
     * resolveDomain removes them from another thread, hence a concurrent map.
     */
    private final Map<Integer, ProxyConnection> pendingDomains = new ConcurrentHashMap<>();
    /**
     * Once set, spin handling is skipped for the rest of the thread's life, although the detector
     * is still consulted on every pass.
     */
    private boolean selectorBroken = false;
    /**
     * Volatile so that shutdown's write from another thread is seen at the next check of the run
     * loop.
     */
    volatile boolean stopRequested = false;
    /**
     * Consecutive passes the detector flagged as spinning; any unflagged pass or a reopen resets
     * it, and passing 200 forces a reopen.
     */
    private int spinCount = 0;
    /**
     * Filled by enqueue from any thread and by processKey for handlers that need rescheduling;
     * drained and started at the start of each pass.
     */
    private final Queue<ChannelHandler> pendingTasks = new ConcurrentLinkedQueue<>();
    private final ForegroundAppHandler proxyServer;
    /**
     * Zero on the first pass, so that select(0) blocks until a key is ready or enqueue wakes it;
     * each later pass sets it to 30000 ms or a lower handler override.
     */
    private long selectTimeout;

    /**
     * Read once from the global configuration when the worker is built; later changes to it don't
     * reach a running worker.
     */
    private final boolean blacklistEnabled;
    /**
     * Used here only to close the channels of keys that have no handler attached.
     */
    private final SocketProtector listener;

    /**
     * Create new ChannelWorker.
     *
     * @param id the worker id
     */
    public ChannelWorker(int id, DomainBlacklist blacklist, ForegroundAppHandler proxyServer, SocketProtector listener) {
        // Worker id 0 gives the thread name ChannelServerWorker-0.
        super("ChannelServerWorker-" + id);
        this.blacklist = blacklist;
        this.proxyServer = proxyServer;
        this.blacklistEnabled = MoboConfigInstance.get().getGlobal().getBlacklistConfig().isEnableRequestLevelBlacklist();
        this.listener = listener;
    }

    /**
     * Pairs a fresh selector with a fresh KeyManager; callers hold selectorLock so other threads
     * never see the swap half done.
     */
    private void openSelector() throws IOException {
        selector = Selector.open();
        keyManager = new KeyManager();
    }

    /**
     * Queues a handler to be started by this worker and wakes up the selector.
     *
     * @param task the handler to start
     */
    public final boolean enqueue(ChannelHandler task) {
        // The task is added before the wakeup: otherwise the worker could wake, find the queue
        // empty and block in select before the task arrives.
        pendingTasks.add(task);
        synchronized (selectorLock) {
            // Before run opens the selector there is nothing to wake; the task just waits and is
            // started on the first pass.
            if (selector != null) {
                selector.wakeup();
            }
        }
        // Always true, so the failure branch in TcpConnector.schedule is reached only when it has
        // no workers.
        return true;
    }

    /**
     * Skips invalid keys and closes channels of keys with no handler. Proxy connections go through
     * the app check and the blacklist check, which may block or park them. On handleKey returning
     * true the handler is closed, detached, cancelled and added once to closable; otherwise it is
     * re-registered, pending writes are flushed, and it is requeued if it asks to be.
     */
    private void processKey(SelectionKey key, ArrayList<ChannelHandler> closable) {
        ChannelHandler handler = (ChannelHandler) key.attachment();
        if (!key.isValid()) {
            logger.warn("Invalid key {}", key);
            return;
        }

        if (handler == null) {
            logger.debug("Orphaned key: channel {}", key.channel());
            listener.close(key.channel());
            key.cancel();
            return;
        }

        boolean isProxyConnection = handler instanceof ProxyConnection;

        // The per-app check runs on every key event once the host is known (a connection reads its
        // request before it acts on it), even for connections already passed.
        if (isProxyConnection && ((ProxyConnection) handler).host() != null) {  // Check whether the app may reach this host.
            ProxyConnection conn = (ProxyConnection) handler;
            // On refusal the connection is blocked and handleKey is not called for this event.
            if (!proxyServer.isAllowed(conn.uid(), conn.host())) {
                logger.debug("app/host blocked: {} {}", conn.uid(), conn.host());
                conn.block();
                return;
            } else {
                logger.debug("app/host allowed: {} {}", conn.uid(), conn.host());
            }
        }

        // Check the host against blacklist.
        if (blacklist != null && blacklist.isEnabled() && blacklistEnabled && isProxyConnection) {
            ProxyConnection conn = (ProxyConnection) handler;
            // A parked connection returns here on every event until resolveDomain removes its
            // entry; containsValue scans every pending entry.
            boolean isPending = pendingDomains.containsValue(handler);
            if (isPending) {
                // A decision for this connection is still pending
                return;
            }

            String domain = conn.host();
            // Bypassed connections skip the list lookup but still go through the pause decision
            // below.
            if (!conn.isBypassed() && blacklist.isBlacklisted(domain)) {
                logger.warn("User blocked domain=" + domain);
                conn.block();
                return;
            }
            // Once domainChecked is set, later events on this connection skip the pause decision
            // and only the list lookup above applies.
            if (!conn.domainChecked) {
                // check if we're deciding on whether to pause
                boolean isBlacklistCandidate = false;
                if (conn.canPause() // the connection implementation supports pause and restart
                        && !conn.isPaused() // not paused already
                        && blacklist.isEnabled() // domain blacklisting is enabled
                        && conn.host() != null) { // we have a hostname
                    String domain2 = conn.host();
                    if (domain2 != null) {
                        // A domain the blacklist has already checked needs no pause, so the
                        // connection is marked and handled normally.
                        if (blacklist.isChecked(domain2)) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("isBlacklistCandidate: domain already checked: " + domain2);
                            }
                            // already checked, no need to pause
                            conn.markDomainChecked();
                        } else {
                            // The result alone decides whether this connection is parked;
                            // domainChecked is set either way, so the check runs at most once per
                            // connection.
                            isBlacklistCandidate = blacklist.checkBlacklisted(domain2, false);
                            if (isBlacklistCandidate) {
                                logger.warn("isBlacklistCandidate: domain is blacklisted: " + domain2);
                            }
                            // mark the domain as checked
                            conn.domainChecked = true;
                        }
                    }
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace("canPause=" + conn.canPause() + " isPaused=" + conn.isPaused()
                                + " isDomainBlacklisting=" + blacklist.isEnabled()
                                + " hostname=" + conn.host());
                    }
                }

                if (isBlacklistCandidate) {
                    // domain is listed in the blacklist, ask for a decision
                    Integer requestId = RequestIdGenerator.INSTANCE.nextId.getAndIncrement();
                    // Stored before the decision is requested, so a decision that arrives at once
                    // on another thread still finds the connection.
                    pendingDomains.put(requestId, conn);
                    // Parked: its key selects nothing until allow() restores its interest, or block() closes it.
                    key.interestOps(0);
                    proxyServer.requestDomainDecision(conn.host(), requestId);
                    return;
                }
            }
        }

        // True means the handler has finished with this channel.
        boolean ready = handler.handleKey(key);
        if (ready) {
            handler.close();
            key.attach(null);
            key.cancel();
            // The same handler can be reached twice in one pass, once as a selected key and once
            // as a pending key, so it is added only once.
            if (!closable.contains(handler)) {
                closable.add(handler);
            }
            return;
        }

        // Reregister handler.
        handler.register(selector);
        if (handler.hasPendingWrite()) {
            handler.flushWrite();
        }

        // Requeuing from the worker's own thread also wakes the selector, so the handler is
        // started again on the next pass without waiting out the timeout.
        if (handler.needsReschedule()) {
            enqueue(handler);
        }
    }

    /**
     * One pass, in a fixed order: start queued tasks, select, handle spinning, process selected
     * keys, then key-manager-pending keys, recompute the timeout while sweeping all keys, and
     * finally release recyclable closed handlers.
     */
    private void processSelect(SpinDetector detector, ArrayList<ChannelHandler> closable) {
        while (true) {
            // Check for the waiting handlers (tasks) to be started.
            ChannelHandler task = pendingTasks.poll();
            if (task == null) {
                break;
            }
            try {
                // Each start gets the current selector and key manager; failures are logged per
                // task so one bad handler doesn't stop the rest of the queue from starting.
                task.start(new ChannelHandler.Context(selector, keyManager));
            } catch (CancelledKeyException e) {
                logger.error(task.toString(), e);
            } catch (IOException e) {
                logger.error("ChannelServerWorker", e);
            }
        }

        try {
            // An interrupt from shutdown makes select return; the run loop then sees the interrupt
            // and exits.
            selector.select(selectTimeout);
            if (isInterrupted()) {
                logger.warn("select interrupted, exiting");
            }
        } catch (CancelledKeyException e) {
            logger.error("Key cancelled on select", e);
        } catch (NullPointerException e) {
            // in case of selector whacked with close(), see below
            logger.error("WTF! 1", e);
        } catch (IOException e) {
            logger.error("ChannelServerWorker.select", e);
        }

        Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
        // The detector is told whether anything was selected; its verdict counts only while the
        // selector isn't marked broken.
        if (detector.check(keyIterator.hasNext(), null) && !selectorBroken) {
            spinCount++;
            // The selector is spinning.
            Set<SelectionKey> keySet = selector.keys();
            // An empty key set triggers an immediate reopen; otherwise keys are pruned until
            // spinCount passes 200, so the 201st flagged pass in a row reopens.
            if (keySet.isEmpty() || spinCount > 200) {
                // No keys left or spinning too long: reopen the selector.
                try {
                    // Holding the lock makes enqueue and resolveDomain wake either the old
                    // selector or the new one, never a reference mid-swap.
                    synchronized (selectorLock) {
                        spinCount = 0;
                        selector.close();

                        // The process thread may still be holding the
                        // selector closed above, so a NullPointerException
                        // may be thrown there.
                        openSelector();
                    }

                    logger.error("Reopened selector");
                } catch (IOException E) {
                    // Give up.
                    logger.error("Can't reopen selector ", E);
                    // Reopening is not retried; the failure is reported instead.
                    selectorBroken = true;
                    proxyServer.reportFailure("Selector spin");
                }
            } else {
                for (SelectionKey key : keySet) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Spinning: checking key {}, attachment={}, interestOps={}, readyOps={}, acceptable={}, "
                                + "connectable={}, readable={}, valid={}, writable={}",
                                key,
                                key.attachment(),
                                key.interestOps(),
                                key.readyOps(),
                                key.isAcceptable(),
                                key.isConnectable(),
                                key.isReadable(),
                                key.isValid(),
                                key.isWritable());
                    }
                    boolean closing = false;
                    // A key with no interest and nothing ready is closed, unless its handler
                    // reports it is serving from cache.
                    if (key.interestOps() == 0 && key.readyOps() == 0) {
                        closing = true;
                        // check cached attachment
                        ChannelHandler attachment = (ChannelHandler) key.attachment();
                        if (attachment != null && attachment.isCached()) {
                            closing = false;
                            if (logger.isDebugEnabled()) {
                                logger.debug("spinning: not closing key serving from cache {} {}", key,
                                        key.attachment());
                            }
                        }
                    }
                    if (closing) {
                        logger.error("Spinning: closing key {} {}", key, key.attachment());
                        ChannelHandler channelHandler = (ChannelHandler) key.attachment();
                        if (channelHandler != null) {
                            channelHandler.close();
                            // The key manager is told to release the handler only when one is
                            // attached; the key is cancelled in either case.
                            keyManager.releaseHandler(channelHandler);
                        }
                        key.cancel();
                    }
                }
            }
        } else {
            // Any pass the detector doesn't flag ends the spin run, so spinCount counts only
            // consecutive flagged passes.
            spinCount = 0;
        }

        while (keyIterator.hasNext()) {
            SelectionKey key = keyIterator.next();
            // Removed before processing so the selected set is empty at the next select; a key
            // left there would be handled again.
            keyIterator.remove();
            processKey(key, closable);
        }

        Iterator<SelectionKey> pendingIterator = keyManager.pendingKeys.iterator();
        while (pendingIterator.hasNext()) {
            SelectionKey key = pendingIterator.next();
            pendingIterator.remove();
            processKey(key, closable);
        }

        // Reset to the 30000 ms default each pass and then lowered by any handler override, which
        // is capped too: an override of 45000 still yields 30000.
        selectTimeout = 30000L;
        for (SelectionKey key : selector.keys()) {
            ChannelHandler handler = (ChannelHandler) key.attachment();
            // Exempt handlers and handlers without an override are never checked for timeout here.
            if (handler != null && !handler.isExempt()) {
                Long timeout = handler.timeoutOverride();
                if (timeout != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(handler + " has override connection timeout " + timeout);
                    }
                    selectTimeout = Math.min(timeout, 30000L);
                    if (handler.isTimedOut()) {
                        logger.debug("Connection timed out " + handler);
                        handler.onTimeout();
                    }
                }
            }

            // Keys whose handler was detached are closed and cancelled here, whatever path left
            // them without one.
            if (handler == null) {
                logger.debug("Cancelling orphaned key {}: channel {}", key, key.channel());
                listener.close(key.channel());
                key.cancel();
                continue;
            } else if (handler.shouldClose()) {
                logger.debug("Closing shouldClosed {}", handler);
                key.attach(null);
                key.cancel();
                handler.close();
                handler.release();
                continue;
            } else if (!key.channel().isOpen() && !handler.isPersistent()) {
                logger.warn("Channel not open " + handler);
                key.attach(null);
                key.cancel();
                handler.close();
                handler.release();
            }
        }

        // closable lives across passes, so a handler that isn't recyclable yet stays listed and is
        // checked again on the next pass.
        Iterator<ChannelHandler> closableIterator = closable.iterator();
        while (closableIterator.hasNext()) {
            ChannelHandler handler = closableIterator.next();
            if (handler.isRecyclable()) {
                logger.debug("Recycling " + handler);
                closableIterator.remove();
                handler.release();
            }
        }
    }

    @Override
    public final void run() {
        try {
            // Set before anything else so the rest of run, and every method it calls, can log.
            logger = LoggerProvider.INSTANCE.getLogger(getClass().getName());
            ArrayList<ChannelHandler> closable = new ArrayList<>();
            // Opened under the lock so a concurrent enqueue sees either no selector or a fully
            // opened one.
            synchronized (selectorLock) {
                openSelector();
            }
            SpinDetector detector = new SpinDetector(getName());

            // Exceptions from a single pass are logged and the loop continues; only an interrupt
            // or stopRequested ends it.
            while (!isInterrupted() && !stopRequested) {
                try {
                    processSelect(detector, closable);
                } catch (Exception e) {
                    logger.warn("Error processing run loop", e);
                }
            }

            // On exit every handler still registered is closed and its key cancelled before the
            // selector itself is closed below.
            for (SelectionKey key : selector.keys()) {
                ChannelHandler channelHandler = (ChannelHandler) key.attachment();
                if (channelHandler != null) {
                    channelHandler.close();
                }
                key.cancel();
            }
        } catch (IOException e) {
            logger.error("Could not open selector", e);
            proxyServer.reportFailure("ChannelServerWorker abnormal termination");
        } catch (Throwable e) {
            logger.error("Unexpected error", e);
            proxyServer.reportFailure("ChannelServerWorker abnormal termination");
        } finally {
            logger.warn("Exiting run loop");
            // Closed under the lock so enqueue and resolveDomain don't wake a selector while it
            // closes; this also runs after a failed start.
            synchronized (selectorLock) {
                if (selector != null) {
                    try {
                        selector.close();
                    } catch (IOException ex) {
                        logger.error("Could not close selector properly.", ex);
                    }
                }
            }
        }
    }

    /**
     * Resolves a pending domain decision. Returns true if this worker held the
     * request, false if not.
     */
    public final boolean resolveDomain(int requestId, boolean allow, String domain) {
        // Ids are unique across workers, so at most one worker finds the connection; the rest
        // return false.
        ProxyConnection conn = pendingDomains.get(requestId);
        if (conn != null) {
            if (allow) {
                logger.warn("Allowing domain=" + domain);
                blacklist.allow(domain);
                conn.allow();
            } else {
                logger.warn("Blocking domain=" + domain);
                blacklist.block(domain);
                conn.block();
            }
            // Released only once decided, so the selector never sees it undecided and not pending.
            pendingDomains.remove(requestId);

            synchronized (selectorLock) {
                // Wakes the worker so it reacts to the decision without waiting out the select
                // timeout.
                selector.wakeup();
                return true;
            }
        }
        return false;
    }
}
