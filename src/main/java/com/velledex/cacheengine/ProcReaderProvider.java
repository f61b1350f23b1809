package com.velledex.cacheengine;

import com.velledex.proxyserver.ProcReader;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Holds the app's one ProcReader, the /proc/net reader behind per-app statistics. */
@Singleton
public class ProcReaderProvider {
    private final ProcReader procReader = new ProcReader();

    @Inject
    public ProcReaderProvider() {
    }

    public ProcReader getProcReader() {
        return procReader;
    }
}
