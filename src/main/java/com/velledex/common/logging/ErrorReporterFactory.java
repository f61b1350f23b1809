package com.velledex.common.logging;

import com.velledex.settings.logging.LoggerProvider;

public final class ErrorReporterFactory {

    private ErrorReporterFactory() {
    }

    public static ErrorReporter getReporter(Class<?> source) {
        return new ErrorReporter(LoggerProvider.INSTANCE.getLogger(source.getSimpleName()));
    }
}
