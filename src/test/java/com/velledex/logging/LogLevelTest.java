package com.velledex.logging;

import static org.junit.Assert.assertEquals;

import com.velledex.settings.logging.LoggerProvider;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class LogLevelTest {

    @Test
    public void storedLevelCodeIsAppliedToTheFileLogger() {
        LoggerProvider.INSTANCE.setLevel(LogLevel.fromStringOrDefault("5"));
        LoggerProvider.INSTANCE.apply();
        assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());

        LoggerProvider.INSTANCE.setLevel(LogLevel.fromStringOrDefault(null));
        LoggerProvider.INSTANCE.reload();
        assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
    }

    @Test
    public void outOfRangeCodeGivesWarnButNonNumericGivesTheCallersDefault() {
        assertEquals(LogLevel.WARN, LogLevel.fromNumericStringOr("9", LogLevel.ERROR));
        assertEquals(LogLevel.ERROR, LogLevel.fromNumericStringOr("debug", LogLevel.ERROR));
        assertEquals(LogLevel.WARN, LogLevel.fromName("warn"));
    }
}
