package com.velledex.util.io;

import com.velledex.util.pair.DirectoryReaderFactory;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a directory's files, and those of its subfolders, through the file access, handing each
 * to a filter and keeping those it accepts. With a maximum age, files not modified within that many
 * seconds are skipped; with skipHidden, entries whose names start with "." (meta data) are.
 */
public class DirectoryReader {
    private final File directory;
    private final DirectoryReaderFactory fileAccess;
    private final long maxAgeSeconds;
    private final boolean skipHidden;

    public DirectoryReader(File directory, DirectoryReaderFactory fileAccess) {
        this(directory, fileAccess, 0, false);
    }

    public DirectoryReader(File directory, DirectoryReaderFactory fileAccess, long maxAgeSeconds, boolean skipHidden) {
        this.directory = directory;
        this.fileAccess = fileAccess;
        this.maxAgeSeconds = maxAgeSeconds;
        this.skipHidden = skipHidden;
    }

    /** The accepted entries; empty when the directory cannot be listed. */
    public List<File> scan(FileFilter filter) {
        List<File> accepted = new ArrayList<File>();
        scan(directory, filter, accepted);
        return accepted;
    }

    private void scan(File folder, FileFilter filter, List<File> accepted) {
        File[] entries = fileAccess.listFiles(folder);
        if (entries == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - maxAgeSeconds * 1000;
        for (File entry : entries) {
            if (skipHidden && entry.getName().startsWith(".")) {
                continue;
            }
            if (maxAgeSeconds > 0 && entry.isFile() && entry.lastModified() < oldest) {
                continue;
            }
            if (entry.isDirectory()) {
                scan(entry, filter, accepted);
            } else if (filter.accept(entry)) {
                accepted.add(entry);
            }
        }
    }
}
