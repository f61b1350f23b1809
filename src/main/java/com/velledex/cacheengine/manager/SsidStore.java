package com.velledex.cacheengine.manager;

import com.velledex.common.data.source.SsidDataSource;
import com.velledex.settings.logging.LoggerProvider;

import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * The SSIDs' secured marks in the data-usage database. A failed write is logged and dropped.
 */
public class SsidStore {

    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(SsidStore.class.getSimpleName());

    private final SsidDataSource dataSource;

    public SsidStore(SsidDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Marks the SSID secured or unsecured; with clear set, the mark is removed and secured is
     * null.
     */
    public void update(String ssid, Boolean secured, boolean clear) {
        if (ssid == null) {
            return;
        }
        try {
            dataSource.update(ssid, secured, clear);
        } catch (SQLException e) {
            logger.warn("SSID update failed for {}", ssid, e);
        }
    }
}
