package com.velledex.core.lang;

/**
 * Facts about the runtime the app runs on.
 */
public final class BuildInfo {
    public static final String javaVersion = System.getProperty("java.version");

    private BuildInfo() {
    }
}
