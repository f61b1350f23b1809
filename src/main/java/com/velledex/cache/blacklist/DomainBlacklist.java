package com.velledex.cache.blacklist;

import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.store.data.DomainBlacklistSource;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * The Safe Web domain blacklist. A host is listed when it or one of its parent domains is in the
 * blacklisted_domain table under a category of the blocking level (PreferenceKey.BLACKLIST_LEVEL,
 * the categories' flags or'ed). A listed host waits for the user's decision; the decisions are kept
 * per domain, and each block is recorded in the blocked_site table.
 */
public class DomainBlacklist {

    private static final Logger log = LoggerProvider.INSTANCE.getLogger(DomainBlacklist.class.getName());

    private final DomainBlacklistSource dataSource;
    private final SettingsStore settings;
    /** Domain to the user's decision: true allowed, false blocked. */
    private final Map<String, Boolean> decisions = new ConcurrentHashMap<>();

    public DomainBlacklist(DomainBlacklistSource dataSource, SettingsStore settings) {
        this.dataSource = dataSource;
        this.settings = settings;
    }

    public boolean isEnabled() {
        return settings.getBoolean(PreferenceKey.BLACKLIST_ENABLED);
    }

    /** Whether the user blocked the domain. */
    public boolean isBlacklisted(String domain) {
        // A connection whose host is not known yet is not refused.
        return domain != null && Boolean.FALSE.equals(decisions.get(domain));
    }

    /** Whether the user decided on the domain already. */
    public boolean isChecked(String domain) {
        return decisions.containsKey(domain);
    }

    /**
     * Whether the domain is listed under a category of the blocking level and the user did not
     * allow it. With recordBlock, a listed domain is also recorded as blocked.
     */
    public boolean checkBlacklisted(String domain, boolean recordBlock) {
        if (domain == null || Boolean.TRUE.equals(decisions.get(domain))) {
            return false;
        }
        try {
            int category = dataSource.getCategory(parentDomains(domain));
            boolean listed = (category & settings.getInt(PreferenceKey.BLACKLIST_LEVEL)) != 0;
            if (listed && recordBlock) {
                dataSource.insert(domain, String.valueOf(category), System.currentTimeMillis());
            }
            return listed;
        } catch (SQLException e) {
            log.warn("Error checking domain " + domain, e);
            return false;
        }
    }

    public void allow(String domain) {
        decisions.put(domain, Boolean.TRUE);
    }

    public void block(String domain) {
        decisions.put(domain, Boolean.FALSE);
        try {
            dataSource.insert(domain, String.valueOf(dataSource.getCategory(parentDomains(domain))),
                    System.currentTimeMillis());
        } catch (SQLException e) {
            log.warn("Error recording blocked domain " + domain, e);
        }
    }

    /** The category the domain is listed under, CATEGORY_NONE when it is not listed. */
    public BlacklistConfig.BlacklistCategories getCategory(String domain) throws SQLException {
        int category = dataSource.getCategory(parentDomains(domain));
        for (BlacklistConfig.BlacklistCategories c : BlacklistConfig.BlacklistCategories.values()) {
            if (c.getValue() == category) {
                return c;
            }
        }
        return BlacklistConfig.BlacklistCategories.CATEGORY_NONE;
    }

    /** The version of the listed domains, empty when none are listed. */
    public String getVersion() throws SQLException {
        return dataSource.getVersion();
    }

    /** Forgets the user's decisions and the blocked sites recorded. */
    public void clear() {
        decisions.clear();
        try {
            dataSource.deleteAll();
        } catch (SQLException e) {
            log.warn("Error clearing blocked sites", e);
        }
    }

    /** Deletes the blocked sites recorded before the time. */
    public int deleteOlderThan(long time) throws SQLException {
        return dataSource.deleteOlderThan(time);
    }

    /** The domain and its parents, e.g. a.b.com, b.com and com. */
    private static String[] parentDomains(String domain) {
        List<String> names = new ArrayList<>();
        String name = domain.toLowerCase();
        while (true) {
            names.add(name);
            int dot = name.indexOf('.');
            if (dot < 0) {
                break;
            }
            name = name.substring(dot + 1);
        }
        return names.toArray(new String[0]);
    }
}
