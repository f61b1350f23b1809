package com.velledex.util;

import com.velledex.common.data.files.FileSuffixes;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.io.File;

/**
 * The files of one cache entry share a key: the data file's name, which each metadata file
 * carries with its suffix.
 */
public final class FileKeys {

    private FileKeys() {
    }

    public static String getKey(File file) {
        return getBaseName(file);
    }

    /** The file's name without its entry suffix (such as ".responseheaders"). */
    public static String getBaseName(File file) {
        String name = file.getName();
        for (String suffix : FileSuffixes.ALL) {
            if (!suffix.isEmpty() && name.endsWith(suffix)) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name;
    }

    /** What follows the name's last '.'. */
    public static String getExtension(String name) throws AgentNotFoundException {
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            throw new AgentNotFoundException("No extension: " + name);
        }
        return name.substring(dot + 1);
    }
}
