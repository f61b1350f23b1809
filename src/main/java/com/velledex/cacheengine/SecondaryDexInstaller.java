package com.velledex.cacheengine;

import android.content.Context;

/**
 * Installs the jars that older builds shipped as secondary dex files. This build compiles the
 * odb classes and Guava into the app itself, so there is no secondary dex to extract or load and
 * both steps leave the class path as it is.
 */
public final class SecondaryDexInstaller {

    private SecondaryDexInstaller() {
    }

    /** Nothing to extract: the jar's classes are already part of the app. */
    public static void extractDex(Context context, String jarName, String libDir) {
    }

    /** Nothing to load: the jar's classes are already on the app's class path. */
    public static void loadDex(Context context, String jarName, String libDir) {
    }
}
