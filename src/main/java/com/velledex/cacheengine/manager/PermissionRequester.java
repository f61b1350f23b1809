package com.velledex.cacheengine.manager;

/** Asks the user for a runtime permission that a query found missing. */
public interface PermissionRequester {

    void requestPermission(String permission);
}
