package com.velledex.support;

import com.velledex.settings.Clock;

/**
 * The system clock, in epoch milliseconds.
 */
public class DefaultClock implements Clock {

    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
