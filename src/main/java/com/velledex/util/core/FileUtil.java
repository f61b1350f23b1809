package com.velledex.util.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil {

    private FileUtil() {
    }

    /** Copies from over to, replacing it. A missing source gives FileNotFoundException. */
    public static void copy(File from, File to) throws IOException {
        if (!from.isFile()) {
            throw new java.io.FileNotFoundException(from.getPath());
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void write(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static boolean delete(File file) {
        return file.delete();
    }
}
