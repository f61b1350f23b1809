package com.velledex.settings.logging;

import com.velledex.logging.LogLevel;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out slf4j loggers and keeps the app's logging level, which apply() sets on log4j's root
 * logger (the file appender that CacheUtilities activates hangs there).
 */
public enum LoggerProvider {
    INSTANCE;

    private volatile LogLevel level = LogLevel.WARN;

    public Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public void apply() {
        org.apache.log4j.Logger.getRootLogger().setLevel(toLog4j(level));
    }

    public void reconfigure() {
        apply();
    }

    public void reload() {
        apply();
    }

    private static Level toLog4j(LogLevel level) {
        switch (level) {
            case OFF: return Level.OFF;
            case FATAL: return Level.FATAL;
            case ERROR: return Level.ERROR;
            case INFO: return Level.INFO;
            case DEBUG: return Level.DEBUG;
            case TRACE: return Level.TRACE;
            case ALL: return Level.ALL;
            default: return Level.WARN;
        }
    }
}
