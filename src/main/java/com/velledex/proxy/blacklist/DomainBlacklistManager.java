package com.velledex.proxy.blacklist;

import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxy.UidResolver;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.net.UnknownHostException;

/**
 * The blacklist the running VPN checks hosts against: the app's DomainBlacklist, on while the
 * config offers and enables the blacklist and the user turned it on at a blocking level.
 * Until configure() hands it a blacklist, it blocks nothing.
 */
public class DomainBlacklistManager extends DomainBlacklist {

    private final UidResolver packageResolver;
    private volatile DomainBlacklist blacklist;
    private volatile SettingsStore settings;
    private volatile boolean enabled;

    public DomainBlacklistManager(UidResolver packageResolver) {
        super(null, null);
        this.packageResolver = packageResolver;
    }

    public void configure(SettingsStore settings, MoboConfig config, DomainBlacklist blacklist)
            throws UnknownHostException {
        this.settings = settings;
        this.blacklist = blacklist;
        enabled = blacklist != null
                && config.getGlobal().getBlacklistConfig().isEnabled()
                && settings.getBoolean(PreferenceKey.BLACKLIST_ENABLED)
                && settings.getInt(PreferenceKey.BLACKLIST_LEVEL) != 0;
    }

    /** Reads the settings and the current config again. */
    public void refresh() {
        if (settings != null) {
            try {
                configure(settings, MoboConfigInstance.get(), blacklist);
            } catch (UnknownHostException e) {
                enabled = false;
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isBlacklisted(String domain) {
        return enabled && blacklist.isBlacklisted(domain);
    }

    @Override
    public boolean isChecked(String domain) {
        return !enabled || blacklist.isChecked(domain);
    }

    @Override
    public boolean checkBlacklisted(String domain, boolean recordBlock) {
        return enabled && blacklist.checkBlacklisted(domain, recordBlock);
    }

    @Override
    public void allow(String domain) {
        if (blacklist != null) {
            blacklist.allow(domain);
        }
    }

    @Override
    public void block(String domain) {
        if (blacklist != null) {
            blacklist.block(domain);
        }
    }
}
