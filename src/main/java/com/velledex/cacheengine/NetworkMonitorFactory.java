/*
 * A Dagger factory for NetworkMonitor. Each get resolves the ProxyStatsRecorder and returns what
 * the static CacheEngineModule.provideProxyStatsRecorder builds from it.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.ProxyStatsRecorder;
import com.velledex.proxyserver.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkMonitorFactory
implements Factory<NetworkMonitor>
{
    private final CacheEngineModule module;
    private final Provider<ProxyStatsRecorder> proxyStatsRecorder;
    
    private NetworkMonitorFactory(final CacheEngineModule module, final Provider<ProxyStatsRecorder> proxyStatsRecorder) {
        this.module = module;
        this.proxyStatsRecorder= proxyStatsRecorder;
    }
    
    public static NetworkMonitorFactory create(final CacheEngineModule cacheEngineModule, final Provider<ProxyStatsRecorder> provider) {
        return new NetworkMonitorFactory(cacheEngineModule, provider);
    }
    
    @Override
    public final NetworkMonitor get() {
        // The module field is not read. A null from the static method throws NullPointerException
        // here instead of reaching the caller.
        return Preconditions.checkNotNull(CacheEngineModule.provideProxyStatsRecorder(proxyStatsRecorder.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
