/*
 * Hands out RawPacket buffers from a reusable queue, creating new ones when the queue is empty,
 * and decides on each return whether the buffer goes back into the queue or is dropped. acquire
 * first calls waitForBuffer, which blocks on lock once allocatedCount reaches the immediate max,
 * then polls the queue or builds a new buffer. Each buffer carries a return callback that either
 * decrements allocatedCount or re-queues the buffer and wakes waiters. allocatedCount,
 * freeBuffers, pooledIds, lock and waitingForBuffer are shared between acquiring threads and those
 * callbacks.
 */
package com.velledex.proxyserver;

import com.velledex.common.config.ByteBufferPoolConfig;
import com.velledex.settings.Callback;
import com.velledex.settings.DebugFlags;
import com.velledex.settings.logging.LoggerProvider;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class BufferPool {
    static final Logger logger =
            LoggerProvider.INSTANCE.getLogger(BufferPool.class.getSimpleName());

    private final Callback<Void> allocationMaxCallback;
    private final Callback<Void> immediateMaxCallback;

    public BufferPool(ByteBufferPoolConfig config, Callback<Void> allocationMaxCallback, Callback<Void> immediateMaxCallback) {
        this.config = config;
        this.allocationMaxCallback = allocationMaxCallback;
        this.immediateMaxCallback = immediateMaxCallback;
    }

    /**
     * Blocks the caller only when allocatedCount has reached the immediate max. It waits on lock
     * until a free buffer appears or the chosen timeout runs out, then fires a callback if the
     * queue is still empty. The caller is not refused: acquire goes on to allocate a new buffer
     * either way.
     */
    private void waitForBuffer() {
        long waitTimeout = 0l;
        long currentTime = 0l;

        if (!(allocatedCount.get() >= config.getImmediateMax())) {
            return;
        }

        // The timeout depends on how far past the limits the pool is. For example, with
        // immediateMax 100 and allocationMax 200, 150 allocated uses the immediate timeout and 200
        // uses the allocation timeout.
        boolean atMaxConnections = allocatedCount.get() >= config.getAllocationMax();
        if (atMaxConnections) {
            waitTimeout = config.getAllocationMaxWaitTimeoutMS();
        } else {
            waitTimeout = config.getImmediateMaxWaitTimeoutMS();
        }

        if (logger.isTraceEnabled()) {
            currentTime = System.currentTimeMillis();
            logger.trace("Before tryAcquire: " + currentTime);
        }

        synchronized (lock) {
            waitingCount++;
            // A configured timeout of 0 skips waiting entirely. The loop also re-checks after
            // wakeups that find the queue already drained by another thread.
            while (freeBuffers.isEmpty() && waitTimeout > 0l) {
                long waitStart = System.currentTimeMillis();

                try {
                    logger.warn("Waiting: allocated={} free={}/{} max={}/{}/{}",
                                allocatedCount.get(), freeBuffers.size(), pooledIds.size(), config.getPooledMax(), config.getImmediateMax(), config.getAllocationMax());
                    waitingForBuffer = true;
                    lock.wait(waitTimeout);
                } catch (InterruptedException ex) {
                }

                // Elapsed time is subtracted so that repeated wakeups share one total budget. For
                // example, 1000 ms minus a 300 ms wait leaves 700 ms for the next wait.
                waitTimeout -= (System.currentTimeMillis() - waitStart);
            }
            // waitingForBuffer stays true while other threads are still inside the loop. This
            // keeps return callbacks pooling and notifying rather than freeing buffers.
            waitingForBuffer = --waitingCount > 0;
        }

        // The callback is chosen by the limit that applied before waiting, not by the current
        // count.
        if (freeBuffers.isEmpty()) {
            if (atMaxConnections) {
                allocationMaxCallback.callback(null);
            } else {
                immediateMaxCallback.callback(null);
            }
        }

        if (logger.isTraceEnabled()) {
            long now = System.currentTimeMillis();
            logger.trace("After tryAcquire: " + now + " waited " + (now - currentTime));
        }
    }

    /**
     * A concurrent queue of buffers ready for reuse. Its membership is mirrored by pooledIds.
     */
    final Queue<RawPacket> freeBuffers = new ConcurrentLinkedQueue<RawPacket>();
    final ByteBufferPoolConfig config;
    /**
     * Counts buffers created and not yet released to the JVM; buffers sitting in freeBuffers are
     * still counted.
     */
    AtomicInteger allocatedCount = new AtomicInteger();
    /**
     * Supplies a new id to each created buffer, starting at 1.
     */
    private AtomicInteger idCounter = new AtomicInteger();
    Object lock = new Object();
    /**
     * Read without holding lock in the return callback to choose between freeing and pooling.
     */
    volatile boolean waitingForBuffer = false;
    // Threads currently inside the waiting block of waitForBuffer; guarded by lock.
    private int waitingCount = 0;
    /**
     * Ids of buffers currently in freeBuffers. It is a plain HashSet, so acquire and the return
     * callback touch it while synchronized on the set itself.
     */
    final Set<Integer> pooledIds = new HashSet<Integer>();

    /**
     * Tag passed to a buffer's return callback. The callback sets buffer to null when it releases
     * the buffer instead of pooling it.
     */
    public static final class BufferReturn {

        public RawPacket buffer;
        public Integer handlerId;

        /**
         * @param handlerId may be null
         */
        public BufferReturn(RawPacket buffer, Integer handlerId) {
            this.buffer = buffer;
            this.handlerId = handlerId;
        }
    }

    /**
     * Returns a buffer that is cleared and marked not in use, preferring a pooled one over a new
     * allocation. It loops until some buffer is obtained.
     */
    public final RawPacket acquire() {
        RawPacket buffer = null;
        waitForBuffer();

        do {
            // Polling and removing the id under the same monitor the callback uses keeps pooledIds
            // matching the queue contents.
            synchronized (pooledIds) {
                buffer = freeBuffers.poll();
                if (buffer != null) {
                    pooledIds.remove(buffer.id);
                }
            }
            if (buffer == null) {
                try {
                    // Every new buffer gets an id not used before, so it cannot collide with a
                    // pooled id.
                    int bufferId = idCounter.incrementAndGet();
                    DebugFlags.check(!pooledIds.contains(bufferId));

                    buffer = new RawPacket(bufferId, this.config.getBufferSize(),
                            new Callback() {
                        @Override
                        public final void callback(Object tag) {
                            BufferReturn bufferReturn = (BufferReturn) tag;
                            if (logger.isTraceEnabled()) {
                                logger.trace("returnedBuffer, bufferId=" + bufferReturn.buffer.id + " poolSize=" + freeBuffers.size() +
                                             (bufferReturn.handlerId == null ? "" : " handlerId=" + bufferReturn.handlerId));
                            }

                            // free buffers to JVM pool...
                            if (allocatedCount.get() > config.getPooledMax() && !waitingForBuffer) {
                                if (logger.isTraceEnabled() || allocatedCount.get() % 100 == 0) {
                                    logger.warn("Freeing: allocated={} free={}/{} max={}/{}/{}", allocatedCount.get(), freeBuffers.size(), pooledIds.size(), config.getPooledMax(), config.getImmediateMax(), config.getAllocationMax());
                                }
                                bufferReturn.buffer = null;
                                allocatedCount.decrementAndGet();
                            } else {
                                // return to pool
                                RawPacket returnedBuffer = bufferReturn.buffer;
                                synchronized (pooledIds) {
                                    // add returns false when the id is already queued, so
                                    // returning the same buffer twice does not queue it twice.
                                    if (pooledIds.add(returnedBuffer.id)) {
                                        if (freeBuffers.offer(returnedBuffer)) {
                                            synchronized (lock) {
                                                if (waitingForBuffer) {
                                                    lock.notifyAll();
                                                }
                                            }
                                        } else {
                                            // Keeps pooledIds consistent if the queue rejects the
                                            // buffer.
                                            pooledIds.remove(returnedBuffer.id);
                                        }
                                    } else {
                                        if (logger.isTraceEnabled()) {
                                            logger.trace("Buffer" + returnedBuffer.id + " already in the pool");
                                        }
                                    }
                                }
                            }
                        }
                    });
                    // Counted only after construction succeeds, so an OutOfMemoryError does not
                    // inflate the count.
                    allocatedCount.incrementAndGet();
                } catch (OutOfMemoryError e) {
                    // On OutOfMemoryError the thread waits for a returned buffer, then the loop
                    // tries the queue again.
                    waitForBuffer();
                }
            }
        } while (buffer == null);

        // Reset state on reuse, because pooled buffers keep their previous position and limit.
        buffer.inUse = false;
        buffer.data.clear();
        if (logger.isTraceEnabled()) {
            logger.trace("allocatedBuffers=" + allocatedCount + " poolSize=" + freeBuffers.size());
        };

        // Throttled logging. For example, with immediateMax 100 and pooledMax 50, 102 allocated
        // logs and 103 does not, while 60 logs through the second condition.
        if ((allocatedCount.get() > config.getImmediateMax() && allocatedCount.get() % 2 == 0) ||
            allocatedCount.get() > config.getPooledMax() && allocatedCount.get() % 10 == 0) {
            logger.warn("Buffers: allocated={} free={}/{} max={}/{}/{}", allocatedCount.get(), freeBuffers.size(), pooledIds.size(), config.getPooledMax(), config.getImmediateMax(), config.getAllocationMax());
        }

        return buffer;
    }
}
