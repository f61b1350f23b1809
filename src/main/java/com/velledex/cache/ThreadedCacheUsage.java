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
	protected final void stop(){
		if (executor != null) {
	    	executor.shutdown();
	    	try {
				// Waits at most 10 seconds. The executor is dropped even if tasks are still
				// running or the wait is interrupted.
				executor.awaitTermination(10000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
	    	executor = null;
		}
	};

	/**
	 * Execute a command on the cache manager
	 * 
	 * @param command
	 */
	@Override
    protected final void execute2(Runnable command) {
    	getExecutor().execute(command);
    }

	/**
	 * Created lazily, so a task submitted after stop starts a new executor. Synchronized so
	 * concurrent callers share one.
	 */
	private synchronized ExecutorService getExecutor() {
		if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CacheCleaner"));
        }
        return executor;
    }

}
