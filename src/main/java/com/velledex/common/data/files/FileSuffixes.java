package com.velledex.common.data.files;

/**
 * The suffixes of the files that make up one cache entry: the data file (no suffix) and its
 * metadata files.
 */
public final class FileSuffixes {

    public static final String[] ALL = {
        "", ".responseheaders", ".bdy", ".hdr", ".requestheaders", ".reqhdr", ".responsemapfile"
    };

    private FileSuffixes() {
    }
}
