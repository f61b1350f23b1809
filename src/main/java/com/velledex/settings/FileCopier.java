package com.velledex.settings;

import com.velledex.settings.exceptions.AgentNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the files of a directory whose names match a regular expression.
 */
public final class FileCopier {
    private FileCopier() {
    }

    /**
     * Copies each file of sourceDir whose whole name matches regex into destDir, replacing files
     * of the same name. Returns how many were copied. A source that is no directory, or a failed
     * copy, throws AgentNotFoundException.
     */
    public static int copyMatching(String sourceDir, String regex, String destDir) throws AgentNotFoundException {
        File[] files = new File(sourceDir).listFiles();
        if (files == null) {
            throw new AgentNotFoundException("Not a directory: " + sourceDir);
        }
        File dest = new File(destDir);
        dest.mkdirs();
        int count = 0;
        byte[] buffer = new byte[8192];
        for (File file : files) {
            if (!file.isFile() || !file.getName().matches(regex)) {
                continue;
            }
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = new FileOutputStream(new File(dest, file.getName()))) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                throw new AgentNotFoundException("Copying " + file + " failed: " + e.getMessage());
            }
            count++;
        }
        return count;
    }
}
