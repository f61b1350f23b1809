package com.velledex.logging;

/**
 * Ordered from least to most verbose. Each level's number is the code that fromValue accepts and
 * that getLevelString returns.
 */
public enum LogLevel {

    OFF(0),
    FATAL(1),
    ERROR(2),
    WARN(3),
    INFO(4),
    DEBUG(5),
    TRACE(6),
    ALL(7);

    private static final LogLevel DEFAULT_LEVEL = LogLevel.WARN;

    final int level;
    private final String levelString;

    LogLevel(final int level) {
        this.level = level;
        // Cached as the decimal code, e.g. "3" for WARN.
        this.levelString = Integer.toString(level);
    }


    /**
     * Matches the exact constant name case-sensitively, so "WARN" matches but "warn" does not.
     * Null or unknown names give WARN.
     */
    public static LogLevel fromName(String name) {
        if (name == null) {
            return DEFAULT_LEVEL;
        }

        try {
            return valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return DEFAULT_LEVEL;
        }
    }

    public static LogLevel fromStringOrDefault(String levelString) {
        return fromNumericStringOr(levelString, DEFAULT_LEVEL);
    }

    /**
     * Parses a numeric code, e.g. "5" gives DEBUG. A number outside 0–7 yields WARN rather than
     * defaultLevel, because fromValue applies its own default. Only null or non-numeric text
     * returns defaultLevel.
     */
    public static LogLevel fromNumericStringOr(String levelString, LogLevel defaultLevel) {
        if (levelString == null) {
            return defaultLevel;
        }

        try {
            return fromValue(Integer.parseInt(levelString));
        } catch (NumberFormatException e) {
            return defaultLevel;
        }
    }

    public int getLevel() {
        return level;
    }

    public String getLevelString() {
        return levelString;
    }

    public static LogLevel fromValue(int value) {
        switch (value) {
            case 0: {
                return OFF;
            }
            case 1: {
                return FATAL;
            }
            case 2: {
                return ERROR;
            }
            case 3: {
                return WARN;
            }
            case 4: {
                return INFO;
            }
            case 5: {
                return DEBUG;
            }
            case 6: {
                return TRACE;
            }
            case 7: {
                return ALL;
            }
            default: {
                return DEFAULT_LEVEL;
            }
        }
    }

}
