package com.velledex.cacheengine.manager;

import com.velledex.settings.Scheduler;

import java.util.concurrent.ScheduledFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Schedules the periodic check on the process-wide Scheduler.
 */
@Singleton
public class PeriodicCheckManager implements PeriodicCheckManagerAPI {

    private ScheduledFuture<?> scheduled;

    @Inject
    public PeriodicCheckManager() {
    }

    @Override
    public synchronized void schedule(Runnable check, long periodMillis) {
        cancel();
        scheduled = Scheduler.INSTANCE.scheduleRepeating(check, periodMillis, periodMillis);
    }

    @Override
    public synchronized void cancel() {
        if (scheduled != null) {
            scheduled.cancel(false);
            scheduled = null;
        }
    }
}
