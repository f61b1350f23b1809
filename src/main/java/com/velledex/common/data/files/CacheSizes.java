package com.velledex.common.data.files;

import com.velledex.util.pair.DirectoryReaderFactory;

import java.io.File;

/** The directory tree that holds an account's cache files. */
public final class CacheSizes {

    private CacheSizes() {
    }

    /**
     * Deletes the account's subdirectories once their files are gone (CacheDirectories.purge);
     * returns how many were deleted. The account's own directory stays.
     */
    public static int purge(int acctUid, DirectoryReaderFactory fileAccess) {
        return deleteDirectories(new File(CacheDirectories.getPath(acctUid)), fileAccess);
    }

    private static int deleteDirectories(File dir, DirectoryReaderFactory fileAccess) {
        int count = 0;
        File[] entries = fileAccess.listFiles(dir);
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    count += deleteDirectories(entry, fileAccess);
                    if (entry.delete()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }
}
