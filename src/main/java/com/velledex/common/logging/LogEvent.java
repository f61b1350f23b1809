package com.velledex.common.logging;

/**
 * One logged event as an agent reports it: level, thread, source, logger, the throwable's text,
 * the time and the message. The detail of an event is its throwable's text.
 */
public class LogEvent {
    public int level;
    public String threadName;
    public String source;
    public String loggerName;
    public String throwableText;
    public long timestamp;
    public String message;

    public String getMessage() {
        return message;
    }

    public int getLevel() {
        return level;
    }

    public String getSource() {
        return source;
    }

    public String getDetail() {
        return throwableText;
    }
}
