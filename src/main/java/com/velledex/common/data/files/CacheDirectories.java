package com.velledex.common.data.files;

import com.velledex.common.data.account.Account;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.util.pair.DirectoryReaderFactory;

import java.io.File;
import java.io.FileNotFoundException;

/** Each account's cache lies in its own directory, named by its uid, under the cache directory. */
public final class CacheDirectories {

    private CacheDirectories() {
    }

    /** The cache directory itself. */
    public static String getPath() {
        return AppDirectories.CACHE_DIR.getPath();
    }

    /** Creates the cache directory with its parents, unless it is there already. */
    public static void create() throws FileNotFoundException {
        if (getPath() == null) {
            throw new FileNotFoundException("No cache directory set");
        }
        File dir = new File(getPath());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FileNotFoundException("Can't create " + dir);
        }
    }

    public static String getPath(int acctUid) {
        return new File(AppDirectories.CACHE_DIR.getPath(), String.valueOf(acctUid)).getPath();
    }

    public static String getPath(Account acct) {
        return getPath(acct.uid);
    }

    /**
     * Deletes the files in the account's directory and its subdirectories; returns how many.
     *
     * @throws IllegalAccessException when no cache directory is set, so the account's directory
     *         is unknown
     */
    public static int purge(int acctUid, DirectoryReaderFactory fileAccess) throws IllegalAccessException {
        if (AppDirectories.CACHE_DIR.getPath() == null) {
            throw new IllegalAccessException("No cache directory set");
        }
        return deleteFiles(new File(getPath(acctUid)), fileAccess);
    }

    private static int deleteFiles(File dir, DirectoryReaderFactory fileAccess) {
        int count = 0;
        File[] entries = fileAccess.listFiles(dir);
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    count += deleteFiles(entry, fileAccess);
                } else if (entry.delete()) {
                    count++;
                }
            }
        }
        return count;
    }
}
