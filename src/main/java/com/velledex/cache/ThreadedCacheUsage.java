package com.velledex.cache;

import com.velledex.common.data.source.CacheUsageDataSource;
import com.velledex.common.thread.NamedThreadFactory;
import com.velledex.util.pair.DirectoryReaderFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs every task on a single thread, so usage updates for an account never overlap and run in
 * submission order.
 */
public class ThreadedCacheUsage extends BaseCacheUsage {

	private ExecutorService executor = null;

    public ThreadedCacheUsage(DirectoryReaderFactory fileAccess, CacheUsageDataSource dataSource){
    	super(fileAccess, dataSource);
    }

	/**
	 * Stop threads, clean up resources
	 */
	@Override
	protected final synchronized void stop(){
		if (executor != null) {
	    	executor.shutdown();
	    	try {
				// Waits at most 10 seconds. An executor still running tasks after the wait is
				// kept until they finish, so the next executor does not overlap it.
				if (executor.awaitTermination(10000, TimeUnit.MILLISECONDS)) {
	    			executor = null;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	};

	/**
	 * Execute a command on the cache manager
	 * 
	 * @param command
	 */
	@Override
    protected final synchronized void execute(Runnable command) {
    	getExecutor().execute(command);
    }

	/**
	 * Created lazily, so a task submitted after stop starts a new executor. Synchronized so
	 * concurrent callers share one.
	 */
	private synchronized ExecutorService getExecutor() {
		if (executor == null || executor.isShutdown()) {
			final ExecutorService previous = executor;
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CacheCleaner"));
			if (previous != null) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						awaitQuietly(previous);
					}
				});
			}
        }
        return executor;
    }

	private static void awaitQuietly(ExecutorService previous) {
		try {
			while (!previous.awaitTermination(10000, TimeUnit.MILLISECONDS)) {
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
