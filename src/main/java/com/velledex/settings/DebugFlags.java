package com.velledex.settings;

import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/** Developer-mode switch and debug checks. A failed check is logged with its stack. */
public final class DebugFlags {

    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(DebugFlags.class.getSimpleName());

    private static volatile boolean enabled;

    private DebugFlags() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDebug() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        DebugFlags.enabled = enabled;
    }

    public static void check(boolean condition, String message) {
        if (!condition) {
            logger.error("Check failed: " + message, new Throwable());
        }
    }

    public static void check(boolean condition) {
        check(condition, "");
    }

    public static void verify(boolean condition) {
        check(condition, "");
    }

    public static void checkState(boolean condition) {
        check(condition, "");
    }

    public static void assertTrue(boolean condition, String message) {
        check(condition, message);
    }

    /** Writes the stack of every live thread to the file. */
    public static void dumpThreads(String filename) throws IOException {
        try (Writer out = new FileWriter(filename)) {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                out.write("\"" + e.getKey().getName() + "\" " + e.getKey().getState() + "\n");
                for (StackTraceElement element : e.getValue()) {
                    out.write("    at " + element + "\n");
                }
                out.write("\n");
            }
        }
    }

    public static void dumpTrace(String filename) throws IOException {
        dumpThreads(filename);
    }
}
