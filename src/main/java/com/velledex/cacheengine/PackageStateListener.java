package com.velledex.cacheengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.cache.EventBus;

/**
 * Receives ACTION_PACKAGE_ADDED and ACTION_PACKAGE_REMOVED: an app installed is passed on by its
 * package name, an app removed by its uid.
 */
public abstract class PackageStateListener extends BroadcastReceiver {

    protected final EventBus eventBus;

    public PackageStateListener(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public abstract void onPackageInstalled(String appid);

    public abstract void onUidChanged(int uid);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null) {
            onPackageInstalled(intent.getData().getSchemeSpecificPart());
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            onUidChanged(intent.getIntExtra(Intent.EXTRA_UID, -1));
        }
    }
}
