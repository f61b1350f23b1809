/*
 * Immutable wrapper around an optional ConnectionType; the no-argument constructor leaves it null,
 * so callers must handle a null type.
 */
package com.velledex.settings;

import com.velledex.agent.messaging.model.ConnectionType;

public final class ConnectionTypeHolder {
    private final ConnectionType connectionType;

    /**
     * Delegates with null, so getConnectionType returns null for holders built this way.
     */
    public ConnectionTypeHolder() {
        this(null);
    }

    public ConnectionTypeHolder(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public final ConnectionType getConnectionType() {
        return connectionType;
    }
}
