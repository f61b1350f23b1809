package com.velledex.secure.io;

import java.nio.channels.SelectionKey;

/** A secure session on a channel to the compression proxy, parked between uses. */
public interface SecureSession {

    /** The key of the session's channel on its selector, or null when not registered. */
    SelectionKey getSelectionKey();
}
