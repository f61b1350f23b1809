package com.velledex.settings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Appends debug stats to a file. file may be swapped or set to null (writing nothing) under lock.
 */
public class DebugFileWriter {
    public final ReentrantLock lock = new ReentrantLock();
    public File file;

    public void write(Object stats) throws IOException {
        lock.lock();
        try {
            if (file == null || stats == null) {
                return;
            }
            Writer writer = new FileWriter(file, true);
            try {
                writer.write(stats.toString());
                writer.write("\n");
            } finally {
                writer.close();
            }
        } finally {
            lock.unlock();
        }
    }
}
