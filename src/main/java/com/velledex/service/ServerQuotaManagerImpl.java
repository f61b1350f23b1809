package com.velledex.service;

import com.velledex.cache.ServerQuotaManager;
import com.velledex.common.data.source.ServerQuotaDataSource;
import com.velledex.settings.SettingsStore;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the bytes used of each server's quota since the last flush, and adds them to the stored
 * totals when flushed.
 */
public class ServerQuotaManagerImpl implements ServerQuotaManager {

    private final ServerQuotaDataSource dataSource;
    private final Map<String, Long> pending = new HashMap<>();

    public ServerQuotaManagerImpl(ServerQuotaDataSource dataSource, SettingsStore settings) {
        this.dataSource = dataSource;
    }

    /** Entries that fail to write stay pending for the next flush. */
    @Override
    public synchronized void flushToDatabase() throws SQLException {
        for (Map.Entry<String, Long> entry : new HashMap<>(pending).entrySet()) {
            dataSource.setUsedBytes(entry.getKey(), dataSource.getUsedBytes(entry.getKey()) + entry.getValue());
            pending.remove(entry.getKey());
        }
    }
}
