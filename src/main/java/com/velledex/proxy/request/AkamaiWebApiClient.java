package com.velledex.proxy.request;

import com.velledex.common.config.GlobalConfig;
import com.velledex.secure.io.NetworkProvider;
import com.velledex.secure.io.resolver.SocketAddressFactory;
import com.velledex.settings.SettingsStore;

/**
 * Registers the device's addresses with the Akamai web API so that its safe DNS applies to them.
 * That service is not part of this build: the VPN service calls it only with useAkamaiWebApi on,
 * which the shipped config leaves off, and then registration fails (the service retries and
 * stays paused).
 */
public final class AkamaiWebApiClient {

    private static volatile SocketAddressFactory addressFactory;

    public AkamaiWebApiClient(GlobalConfig.AkamaiWebApiConfig config) {
    }

    /** How the client looks up the API's hosts. */
    public static void setAddressFactory(SocketAddressFactory factory) {
        addressFactory = factory;
    }

    /** Registers the current addresses (IPv6 too when {@code ipv6}) over the given network. */
    public void register(boolean ipv6, SettingsStore settings, NetworkProvider network) {
        throw notAvailable();
    }

    static UnsupportedOperationException notAvailable() {
        return new UnsupportedOperationException(
                "The Akamai web API is not part of this build; useAkamaiWebApi must stay off");
    }
}
