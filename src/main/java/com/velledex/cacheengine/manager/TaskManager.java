package com.velledex.cacheengine.manager;

import com.velledex.settings.ScheduledTask;
import com.velledex.settings.logging.LoggerProvider;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Runs the client's background tasks, each on a daemon thread named after the task: a task once,
 * or a repeating one every period.
 */
public class TaskManager {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(TaskManager.class.getSimpleName());

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "TaskManager");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs the task now, on a thread of its own. */
    public <T extends ScheduledTask & Runnable> void register(T task) {
        log.debug("Starting task {}", task.getName());
        Thread thread = new Thread(task, task.getName());
        thread.setDaemon(true);
        thread.start();
    }

    /** Runs the task every periodMillis, the first time one period from now. */
    public <T extends ScheduledTask & Runnable> void register(T task, long periodMillis) {
        log.debug("Scheduling task {} every {} ms", task.getName(), periodMillis);
        timer.scheduleWithFixedDelay(task, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }
}
