package com.velledex.common.data.files;

import java.io.File;

/** The data file of a cache entry: the file named by its lookup key in the account's directory. */
public class CacheFile {

    public final File file;
    public final File dir;

    public CacheFile(String acctDir, String lookupKey) {
        this.file = new File(acctDir, lookupKey);
        this.dir = file.getParentFile();
    }

    /** The name of the entry's file that carries the given suffix. */
    public static String withSuffix(String baseKey, String suffix) {
        return baseKey + suffix;
    }
}
