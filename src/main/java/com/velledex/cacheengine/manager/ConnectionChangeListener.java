package com.velledex.cacheengine.manager;

import com.google.common.eventbus.Subscribe;
import com.velledex.settings.ConnectionTypeHolder;

/** Hears, on the event bus, the connection type the pause controller reports after a change. */
public interface ConnectionChangeListener {

    @Subscribe
    void onConnectionTypeChanged(ConnectionTypeHolder connectionTypeHolder);
}
