package com.velledex.cache.blacklist;

import com.velledex.common.storage.datasource.DomainBlacklistDataSourceFactory;
import com.velledex.settings.logging.LoggerProvider;

import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Writes a new version of the listed domains into the blacklist database, on its own thread. The
 * list comes from the management console's agent tasks through offer(); start() writes the list
 * offered last, if any.
 */
public class DomainBlacklistUpdater {

    private static final Logger log = LoggerProvider.INSTANCE.getLogger(DomainBlacklistUpdater.class.getName());

    private final DomainBlacklistDataSourceFactory dataSourceFactory;
    private String pendingVersion;
    private Map<String, Integer> pendingDomains;
    private Thread thread;

    @Inject
    public DomainBlacklistUpdater(DomainBlacklistDataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Keeps a list of domains (domain to category flag) of the given version for start(). */
    public synchronized void offer(String version, Map<String, Integer> domains) {
        pendingVersion = version;
        pendingDomains = domains;
    }

    public synchronized boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    public synchronized void start() {
        if (isRunning() || pendingDomains == null) {
            return;
        }
        final String version = pendingVersion;
        final Map<String, Integer> domains = pendingDomains;
        pendingDomains = null;
        thread = new Thread("DomainBlacklistUpdater") {
            @Override
            public void run() {
                try {
                    dataSourceFactory.getDataSource().replaceDomains(version, domains);
                    log.info("Blacklist updated to version " + version + ", " + domains.size() + " domains");
                } catch (SQLException e) {
                    log.error("Error updating blacklist", e);
                }
            }
        };
        thread.start();
    }
}
