package com.velledex.proxy;

/** Files the proxy serves itself, from a directory known at run time. */
public enum StaticResource {
    ASSETS;

    private volatile String runtimeDirectory;

    /** The directory, given without its leading slash and ending with a separator. */
    public void setRuntimeDirectory(String runtimeDirectory) {
        this.runtimeDirectory = runtimeDirectory;
    }
}
