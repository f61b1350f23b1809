package com.velledex.cacheengine;

import com.velledex.cacheengine.permissions.PermissionRequestActivity;

/**
 * The app's permission request screen, which CacheUtilities.checkWifiBoostScanPermission starts
 * with a single "permission" and its "requestId".
 */
public class SimplePermissionRequestActivity extends PermissionRequestActivity {
}
