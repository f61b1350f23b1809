package com.velledex.connector;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * One connection's work on a selector thread: it registers its channel, handles the key's ready
 * operations, and tells the thread when it times out, must be closed or can be recycled.
 */
public interface ChannelHandler {

    /** The selector thread a handler starts on. */
    final class Context {
        public final Selector selector;
        public final KeyManager keyManager;

        public Context(Selector selector, KeyManager keyManager) {
            this.selector = selector;
            this.keyManager = keyManager;
        }
    }

    void start(Context context) throws IOException;

    /** Handles the key's ready operations; true when the handler is finished. */
    boolean handleKey(SelectionKey key);

    /** Registers the channel with the interest the handler has now. */
    void register(Selector selector);

    boolean hasPendingWrite();

    void flushWrite();

    /** Whether the handler must go through start() again. */
    boolean needsReschedule();

    /** Whether it serves from the cache, with no channel I/O to wait for. */
    boolean isCached();

    /** Exempt from timeouts. */
    boolean isExempt();

    /** The handler's own timeout in ms, or null. */
    Long timeoutOverride();

    boolean isTimedOut();

    void onTimeout();

    boolean shouldClose();

    /** Kept although its channel is closed. */
    boolean isPersistent();

    /** Whether its resources can be released now that it is closed. */
    boolean isRecyclable();

    void close();

    void release();
}
