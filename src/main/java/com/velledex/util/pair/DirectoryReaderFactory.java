package com.velledex.util.pair;

import java.io.File;

/**
 * The file access that directory readers go through: listing a directory's entries.
 */
public interface DirectoryReaderFactory {

    /** The directory's entries, or null when it is no readable directory. */
    default File[] listFiles(File directory) {
        return directory.listFiles();
    }
}
