package com.velledex.common.logging;

import org.slf4j.Logger;

/** Reports errors worth the console's attention through the logger of the class that found them. */
public class ErrorReporter {

    private final Logger logger;

    ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    public void report(String message) {
        logger.error(message);
    }

    public void reportException(String message, Throwable t) {
        logger.error(message, t);
    }
}
