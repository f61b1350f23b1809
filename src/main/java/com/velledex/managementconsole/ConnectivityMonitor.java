package com.velledex.managementconsole;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * The connection the management-console client posts over, as last reported to it. A null type
 * is read as NONE.
 */
public class ConnectivityMonitor {

    public volatile boolean connected;

    public volatile ConnectionType connectionType;
}
