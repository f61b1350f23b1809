package com.velledex.cacheengine.app.cachefront;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.client.ClientContext;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.settings.SettingsStore;

import java.text.DecimalFormat;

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

    /**
     * A byte count in the largest unit it reaches, its number in the given format: decimal units
     * (1000) when decimalUnits, else binary (1024). 1234567 with "0.00" and decimal units is
     * "1.23 MB"; below one unit the count shows as "512 B".
     */
    public static String readableBytes(long bytes, DecimalFormat format, boolean decimalUnits) {
        int unit = decimalUnits ? 1000 : 1024;
        String[] units = {"KB", "MB", "GB", "TB"};
        if (Math.abs(bytes) < unit) {
            return bytes + " B";
        }
        double value = (double) bytes / unit;
        int index = 0;
        while (Math.abs(value) >= unit && index < units.length - 1) {
            value /= unit;
            index++;
        }
        return format.format(value) + " " + units[index];
    }
}
