package com.velledex;

import com.velledex.cacheengine.manager.PlatformRestrictions;

/**
 * The engine's base object that the component hands out (CacheEngineComponent.getMobolizeBase):
 * it holds the platform policy the engine runs under, from the start.
 */
public class MobolizeBase {
    private volatile PlatformRestrictions serverPolicy;

    public MobolizeBase(PlatformRestrictions serverPolicy) {
        this.serverPolicy = serverPolicy;
    }

    public PlatformRestrictions getServerPolicy() {
        return serverPolicy;
    }

    public void setServerPolicy(PlatformRestrictions serverPolicy) {
        this.serverPolicy = serverPolicy;
    }
}
