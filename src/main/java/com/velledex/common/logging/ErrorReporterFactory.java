package com.velledex.common.logging;

import com.velledex.settings.logging.LoggerFactory2;

public final class ErrorReporterFactory {

    private ErrorReporterFactory() {
    }

    public static ErrorReporter getReporter(Class<?> source) {
        return new ErrorReporter(LoggerFactory2.INSTANCE.getLogger(source.getSimpleName()));
    }
}
