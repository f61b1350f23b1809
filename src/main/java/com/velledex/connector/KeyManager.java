package com.velledex.connector;

import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The selector thread's keys to process on its next pass whether or not select() reports them
 * ready (a handler adds its key when it has work that needs no I/O readiness). Used by the
 * selector thread only.
 */
public final class KeyManager {

    public final Set<SelectionKey> pendingKeys = new LinkedHashSet<SelectionKey>();

    /** Drops the handler's pending keys and releases it. */
    public void releaseHandler(ChannelHandler handler) {
        Iterator<SelectionKey> keys = pendingKeys.iterator();
        while (keys.hasNext()) {
            if (keys.next().attachment() == handler) {
                keys.remove();
            }
        }
        handler.release();
    }
}
