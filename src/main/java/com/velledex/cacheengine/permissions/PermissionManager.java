package com.velledex.cacheengine.permissions;

import android.content.Context;

/**
 * Where the app's code gets its permission checkers.
 */
public enum PermissionManager {
    INSTANCE;

    private final CheckerFactory factory = new CheckerFactory();

    public CheckerFactory getFactory() {
        return factory;
    }

    public static final class CheckerFactory {

        public PermissionChecker getChecker(Context context) {
            return new PermissionChecker(context);
        }
    }
}
