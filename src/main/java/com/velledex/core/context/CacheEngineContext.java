package com.velledex.core.context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.WifiSecurityType;

/**
 * The engine's view of the network it runs on: the current connection, which rebuilds the DCP
 * config when it changes, and the response options that depend on it.
 */
public class CacheEngineContext implements NetworkInfoProvider {

    /** Bits of {@link Info#flags}. */
    public static final int FLAG_SECURE = 1;
    public static final int FLAG_DUPLICATE_RESPONSE = 2;
    public static final int FLAG_CHROME_DCP_CACHING = 4;

    private final DataCompressionProxyManager dcpManager;
    private volatile ConnectionTypeInfo current = new ConnectionTypeInfo();
    private volatile boolean duplicateResponse;
    private volatile boolean chromeDcpCaching;

    public CacheEngineContext(DataCompressionProxyManager dcpManager) {
        this.dcpManager = dcpManager;
    }

    @Override
    public ConnectionTypeInfo getCurrentNetwork() {
        return current;
    }

    /**
     * Records the connection the device is on; a null security type keeps the current one's when
     * the type is the same. When it differs from the current one, the DCP config is rebuilt for it
     * and true returned.
     */
    public synchronized boolean updateConnection(ConnectionType type, String subType,
            WifiSecurityType securityType, SettingsStore settings, NetworkInfo2 optimization) {
        ConnectionTypeInfo info;
        if (securityType != null) {
            info = new ConnectionTypeInfo(type, subType, securityType);
        } else if (type == current.connectionType) {
            info = new ConnectionTypeInfo(type, subType, current.securityType);
        } else {
            info = new ConnectionTypeInfo(type, subType, type == ConnectionType.WIFI
                    ? WifiSecurityType.UNKNOWN : WifiSecurityType.NOT_APPLICABLE);
        }
        if (info.equals(current)) {
            return false;
        }
        current = info;
        dcpManager.updateDcpConfig(info, settings, optimization);
        return true;
    }

    @Override
    public void setDuplicateResponse(boolean enabled) {
        duplicateResponse = enabled;
    }

    @Override
    public void setChromeDcpCaching(boolean enabled) {
        chromeDcpCaching = enabled;
    }

    @Override
    public Info getInfo(ConnectionType connectionType) {
        ConnectionTypeInfo info = current;
        int flags = (duplicateResponse ? FLAG_DUPLICATE_RESPONSE : 0)
                | (chromeDcpCaching ? FLAG_CHROME_DCP_CACHING : 0);
        if (info.connectionType == connectionType && info.isSecure()) {
            flags |= FLAG_SECURE;
        }
        return new Info(flags);
    }

    @Override
    public String toString() {
        return "CacheEngineContext{" + current + "}";
    }
}
