package com.velledex.cacheengine.app.cachefront;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.client.ClientContext;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.settings.SettingsStore;

import javax.inject.Inject;

/**
 * The front screen's base with the engine services that CacheFrontActivityMembersInjector fills.
 */
public abstract class CacheFrontActivity extends AppCompatActivity {
    @Inject
    protected SettingsStore moboSharedPrefs;
    @Inject
    protected ServiceManagerState serviceManagerState;
    @Inject
    protected PlatformRestrictions platformRestrictions;
    @Inject
    protected ClientContext clientContext;
    @Inject
    protected ForegroundAppHandler proxyPlatform;
    @Inject
    protected CacheManager uiHelper;
}
