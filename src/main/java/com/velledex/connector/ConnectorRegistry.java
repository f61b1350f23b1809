package com.velledex.connector;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** The connectors a proxy has made; each is held only as long as something else uses it. */
public final class ConnectorRegistry {

    private final Set<AbstractConnector> connectors =
            Collections.newSetFromMap(new WeakHashMap<AbstractConnector, Boolean>());

    public synchronized void register(AbstractConnector connector) {
        connectors.add(connector);
    }
}
