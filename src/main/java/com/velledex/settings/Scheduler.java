/*
 * Process-wide scheduler singleton that runs tasks on one background thread, immediately, after a
 * delay, or repeatedly at a fixed rate. All delays are in milliseconds. Because there is only one
 * thread, a long task delays every task queued behind it.
 */
package com.velledex.settings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public enum Scheduler {
    INSTANCE;

    private ScheduledExecutorService executor;

    private Scheduler() {
        // Both branches give an executor with exactly one thread. The flag only picks which
        // factory method is used.
        if (DeviceInfo.useSingleThreadExecutor()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        } else {
            executor = Executors.newScheduledThreadPool(1);
        }
    }

    public ScheduledFuture<?> schedule(Runnable task) {
        // Zero delay means "as soon as the thread is free", not synchronous execution.
        return executor.schedule(task, 0, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleAfter(Runnable task, long delay) {
        return executor.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleRepeating(Runnable task, long initialDelay, long repeat) {
        // Fixed-rate scheduling rejects a non-positive period with IllegalArgumentException, so
        // repeat <= 0 turns into a single run after initialDelay.
        if (repeat <= 0)
            return executor.schedule(task, initialDelay, TimeUnit.MILLISECONDS);
        return executor.scheduleAtFixedRate(task, initialDelay, repeat, TimeUnit.MILLISECONDS);
    }
}
