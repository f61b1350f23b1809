package com.velledex.settings.storage;

import com.velledex.settings.exceptions.AgentNotFoundException;

import java.io.File;

/**
 * Measures a cache directory: the bytes of all files under it, subdirectories included.
 */
public class CacheDirectoryReader {

    public DirectoryContents read(File directory) throws AgentNotFoundException {
        if (!directory.isDirectory()) {
            throw new AgentNotFoundException("No cache directory: " + directory);
        }
        return new DirectoryContents(sizeOf(directory));
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    public static final class DirectoryContents {
        private final long size;

        DirectoryContents(long size) {
            this.size = size;
        }

        public long getSize() {
            return size;
        }
    }
}
