package com.velledex.settings.paths;

/**
 * The app's directories, set by CacheUtilities.setMoboPaths. toString() gives the path with a
 * trailing separator where one was set, so callers append file names to it. A directory that was
 * not set falls back to the system property that setMoboPaths writes for it.
 */
public enum AppDirectories {
    USER_DIR("mobo_user_dir"),
    CACHE_DIR("mobo_cache_dir"),
    BIN_DIR("mobo_runtime_dir"),
    DATABASE_DIR("mobo_db_dir"),
    SHARED_PREFS_DIR(null);

    private final String property;
    private volatile String path;
    private volatile String pathWithSeparator;

    AppDirectories(String property) {
        this.property = property;
    }

    public String getPath() {
        if (path == null && property != null) {
            return System.getProperty(property);
        }
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPathWithSeparator(String pathWithSeparator) {
        this.pathWithSeparator = pathWithSeparator;
    }

    @Override
    public String toString() {
        if (pathWithSeparator != null) {
            return pathWithSeparator;
        }
        String p = getPath();
        return p == null ? "" : p;
    }
}
