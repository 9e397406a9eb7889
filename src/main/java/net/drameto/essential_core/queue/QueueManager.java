/*
 * Runs submitted Runnables on a fixed pool of daemon worker threads. It keeps counters of queued,
 * completed and failed tasks plus their summed run time, which the getters expose as statistics.
 * start must be called before addTask. Until then, after shutdown, or while the global pause is
 * on, tasks are silently dropped and not counted. It also stores the time and duration of the last
 * backup reported through recordBackup.
 */
package net.drameto.essential_core.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.drameto.essential_core.Config;
import net.drameto.essential_core.Essentialcore;
import net.drameto.essential_core.pause.PauseManager;

public class QueueManager {

    private ExecutorService executorService;

    private volatile boolean running = false;

    // Statistics
    private final AtomicLong tasksProcessed = new AtomicLong(0);
    private final AtomicLong tasksQueued = new AtomicLong(0);
    private final AtomicLong totalProcessingTime = new AtomicLong(0);
    private final AtomicLong failedTasks = new AtomicLong(0);
    private volatile long lastBackupTime = 0;
    private volatile long lastBackupDuration = 0;

    public void start() {
        // Fallback kept when reading the config throws IllegalStateException, meaning the config
        // is not loaded yet.
        int threadCount = 4; // Default
        try {
            threadCount = Config.QUEUE_THREAD_COUNT.get();
        } catch (IllegalStateException e) {
            // Config not loaded yet, use default
            Essentialcore.LOGGER.warn("Config not loaded yet, using default thread count: {}", threadCount);
        }

        // Daemon threads mean the pool never keeps the JVM alive on its own. All workers share one
        // thread name.
        this.executorService = Executors.newFixedThreadPool(threadCount, r -> {
            Thread t = new Thread(r);
            t.setName("NightCore-Worker");
            t.setDaemon(true);
            return t;
        });
        this.running = true;
        Essentialcore.LOGGER.info("Queue manager started with {} threads", threadCount);
    }

    public void addTask(Runnable task) {
        if (PauseManager.isPaused()) {
            return;
        }
        // Dropped tasks never increment tasksQueued, so the statistics reflect only accepted work.
        if (!running || executorService == null || executorService.isShutdown()) {
            return;
        }

        // Counted before submit, so a task shows as pending even before a worker picks it up.
        tasksQueued.incrementAndGet();
        executorService.submit(() -> {
            long startTime = System.currentTimeMillis();
            try {
                task.run();
                long duration = System.currentTimeMillis() - startTime;
                totalProcessingTime.addAndGet(duration);
                tasksProcessed.incrementAndGet();
            } catch (Throwable e) {
                failedTasks.incrementAndGet();
                Essentialcore.LOGGER.error("Error executing task", e);
            }
        });
    }

    public void recordBackup(long durationMs) {
        lastBackupTime = System.currentTimeMillis();
        lastBackupDuration = durationMs;
    }

    public long getTasksProcessed() {
        return tasksProcessed.get();
    }

    public long getTasksQueued() {
        return tasksQueued.get();
    }

    /**
     * Failed tasks never reach tasksProcessed, so they remain in this difference. For example, 10
     * queued, 7 processed and 2 failed yields 3.
     */
    public long getPendingTasks() {
        return tasksQueued.get() - tasksProcessed.get();
    }

    public long getTotalProcessingTime() {
        return totalProcessingTime.get();
    }

    /**
     * Integer division over successful tasks only. For example, 1000 ms over 3 tasks gives 333.
     * With zero processed it returns 0 instead of dividing by zero.
     */
    public long getAverageProcessingTime() {
        long processed = tasksProcessed.get();
        return processed > 0 ? totalProcessingTime.get() / processed : 0;
    }

    public long getFailedTasks() {
        return failedTasks.get();
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    public long getLastBackupDuration() {
        return lastBackupDuration;
    }

    public void shutdown() {
        // Clearing running first makes addTask refuse new work while already-submitted tasks
        // drain. Waiting is capped at 10 seconds, after which shutdownNow interrupts what remains.
        running = false;
        if (executorService != null) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
                Essentialcore.LOGGER.info("Queue manager shut down successfully");
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                // Restores the interrupt flag so the caller can still see that this thread was
                // interrupted while waiting.
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }
}
