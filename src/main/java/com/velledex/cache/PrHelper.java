package com.velledex.cache;

import java.util.List;

/**
 * The runtime permissions the app asks for: all of them, those not granted yet, and whether
 * access to usage data is still to be given in the system settings.
 */
public interface PrHelper {

    List<String> getPermissions();

    List<String> getPermissionsToRequest();

    boolean needsDataUsagePermission();
}
