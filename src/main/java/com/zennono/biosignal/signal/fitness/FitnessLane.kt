/*
 * Runs tasks one at a time, in acceptance order, on a single daemon thread fed by a bounded queue.
 * post enqueues without waiting and counts rejections, while call blocks until its task's result
 * arrives or a deadline passes. close stops intake and lets queued work drain.
 */
package com.zennono.biosignal.signal.fitness

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class FitnessLane(
    capacity: Int = DEFAULT_CAPACITY,
    name: String = "ZennoNoFitness",
) : AutoCloseable {
    private val dropped = AtomicLong()
    private val maxPending = AtomicInteger()
    /**
     * With one thread and AbortPolicy, execute and submit throw RejectedExecutionException once
     * capacity tasks wait behind the running one, or after shutdown. A capacity below 1 throws at
     * construction.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(capacity),
        ThreadFactory { runnable -> Thread(runnable, name).apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )

    val droppedTasks: Long get() = dropped.get()
    val pendingTasks: Int get() = executor.queue.size
    val maxPendingTasks: Int get() = maxPending.get()

    fun resetStats() {
        dropped.set(0L)
        maxPending.set(0)
    }

    fun post(task: () -> Unit): Boolean {
        return try {
            executor.execute(task)
            // The size is sampled after enqueue, so the peak counts waiting tasks only and never
            // exceeds capacity.
            maxPending.accumulateAndGet(executor.queue.size, ::maxOf)
            true
        } catch (_: RejectedExecutionException) {
            dropped.incrementAndGet()
            false
        }
    }

    fun <T> call(timeoutMs: Long = COMMAND_TIMEOUT_MS, task: () -> T): T {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (true) {
            try {
                // Each attempt waits only for what is left of the one deadline. A TimeoutException
                // propagates while the task stays queued and may still run.
                return executor.submit(Callable(task))
                    .get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
            } catch (exception: RejectedExecutionException) {
                // Queue full: retry until the deadline unless the lane is shut down.
                if (executor.isShutdown || System.nanoTime() >= deadline) throw exception
                Thread.sleep(2L)
            } catch (exception: ExecutionException) {
                // Rethrows the task's own exception instead of the wrapper.
                throw exception.cause ?: exception
            }
        }
    }

    override fun close() {
        executor.shutdown()
        // Already queued tasks still run; this waits at most COMMAND_TIMEOUT_MS for them.
        executor.awaitTermination(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    companion object {
        const val DEFAULT_CAPACITY = 2048
        const val COMMAND_TIMEOUT_MS = 3000L
    }
}
