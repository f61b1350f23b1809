package com.velledex.proxy.network;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.settings.ConnectionTypeInfo;

/** The network the device is on, and the proxy's response options that depend on it. */
public interface NetworkInfoProvider {

    /** The current network: its type, security and label. */
    ConnectionTypeInfo getCurrentNetwork();

    void setDuplicateResponse(boolean enabled);

    void setChromeDcpCaching(boolean enabled);

    /** What the provider knows of one connection type, as the traffic records note it. */
    Info getInfo(ConnectionType connectionType);

    final class Info {
        /** The provider's bits for the connection and its response options. */
        public final int flags;

        public Info(int flags) {
            this.flags = flags;
        }
    }
}
