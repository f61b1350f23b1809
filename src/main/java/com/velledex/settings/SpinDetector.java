package com.velledex.settings;

import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * Tells when a selector loop spins: a pass that selected no keys and came back within
 * SPIN_MILLIS of the previous pass, though it should have blocked.
 */
public class SpinDetector {
    static final long SPIN_MILLIS = 1;
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(SpinDetector.class.getSimpleName());

    private final String name;
    private long lastPass = System.nanoTime();

    public SpinDetector(String name) {
        this.name = name;
    }

    /** True when this pass spun; detail, when given, goes into the log line. */
    public boolean check(boolean keysSelected, String detail) {
        long now = System.nanoTime();
        long elapsed = now - lastPass;
        lastPass = now;
        if (keysSelected || elapsed >= SPIN_MILLIS * 1000000L) {
            return false;
        }
        log.debug("{} spinning{}", name, detail == null ? "" : ": " + detail);
        return true;
    }
}
