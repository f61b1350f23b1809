/*
 * Groups the objects used by the Wi-Fi security code: settings, proxy server, network info,
 * connection policy, service manager state, captive portal state and a helper. They are stored as
 * package-visible fields. The full constructor assigns all seven as given, while the no-argument
 * constructor leaves every one null. The inner ConnectionState pairs a connected flag with a label
 * and, as a non-static inner class, can only be created through an enclosing WifiSecurityContext.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.AppHelper;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.ProxyServer;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

public class WifiSecurityContext
{
    static Logger logger = LoggerProvider.INSTANCE.getLogger(WifiSecurityContext.class.getSimpleName());

    SettingsStore settingsStore;

    ProxyServer proxyServer;
    NetworkInfoProvider networkInfoProvider;
    ConnectionPolicy connectionPolicy;
    ServiceManagerState serviceManagerState;

    CaptivePortalState captivePortalState;

    AppHelper helper;

    /**
     * With this constructor every field is null until code in the same package assigns it.
     */
    public WifiSecurityContext () {}

    public WifiSecurityContext(final SettingsStore settingsStore,
                               final ProxyServer proxyServer,
                               final NetworkInfoProvider networkInfoProvider,
                               ConnectionPolicy connectionPolicy,
                               ServiceManagerState serviceManagerState,
                               CaptivePortalState captivePortalState, final AppHelper helper)
    {
        this.settingsStore = settingsStore;
        this.proxyServer = proxyServer;
        this.networkInfoProvider = networkInfoProvider;
        this.connectionPolicy = connectionPolicy;
        this.serviceManagerState = serviceManagerState;
        this.captivePortalState = captivePortalState;
        this.helper = helper;
    }

    /**
     * Being non-static, it is created as context.new ConnectionState(...), and it holds a
     * reference to that context.
     */
    public final class ConnectionState {
        boolean connected = false;
        /**
         * Both initial values are overwritten by the only constructor, so they never remain in
         * effect.
         */
        String label = new String();

        public ConnectionState(final boolean connected,final String label) {
            this.connected = connected;
            this.label = label;
        }
    }

}
