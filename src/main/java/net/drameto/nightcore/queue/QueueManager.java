/*
 * Runs background tasks on a fixed pool of daemon worker threads and keeps counters of queued,
 * completed and failed tasks, plus their total run time. start must be called before addTask
 * accepts work. Until then, after shutdown, or while PauseManager reports a pause, tasks are
 * dropped without being counted. The pending figure is derived from the counters, and the
 * last-backup fields change only through recordBackup.
 */
package net.drameto.nightcore.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.util.PauseManager;

public class QueueManager {
    private ExecutorService executorService;
    /**
     * Volatile so that addTask on any thread sees start and shutdown change it.
     */
    private volatile boolean running = false;
    
    private final AtomicLong tasksProcessed = new AtomicLong(0);
    private final AtomicLong tasksQueued = new AtomicLong(0);
    private final AtomicLong totalProcessingTime = new AtomicLong(0);
    private final AtomicLong failedTasks = new AtomicLong(0);
    private volatile long lastBackupTime = 0;
    private volatile long lastBackupDuration = 0;
    
    public void start() {
        // Fallback used when reading the config throws IllegalStateException because it is not
        // loaded yet.
        int threadCount = 4;
        try {
            threadCount = Config.QUEUE_THREAD_COUNT.get();
        } catch (IllegalStateException e) {
            Nightcore.LOGGER.warn("Config not loaded yet, using default thread count: {}", threadCount);
        }
        
        executorService = Executors.newFixedThreadPool(threadCount, r -> {
            Thread thread = new Thread(r);
            thread.setName("NightCore-Worker");
            // Daemon threads do not keep the JVM alive on exit; every worker carries the same
            // name.
            thread.setDaemon(true);
            return thread;
        });
        running = true;
        Nightcore.LOGGER.info("Queue manager started with {} threads", threadCount);
    }
    
    public void addTask(Runnable task) {
        if (PauseManager.isPaused()) {
            return;
        }

        if (running && executorService != null && !executorService.isShutdown()) {
            // Counted before submission; each task that runs later lands in processed or failed,
            // and getPendingTasks relies on that balance.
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
                    Nightcore.LOGGER.error("Error executing task", e);
                }
            });
        }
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
    
    public long getPendingTasks() {
        // Queued minus finished: 10 queued, 6 processed and 1 failed gives 3, which includes tasks
        // still running. The three reads are separate, so the figure is only a snapshot.
        return tasksQueued.get() - tasksProcessed.get() - failedTasks.get();
    }
    
    public long getTotalProcessingTime() {
        return totalProcessingTime.get();
    }
    
    public long getAverageProcessingTime() {
        long processed = tasksProcessed.get();
        // Integer millisecond average: 250 ms over 3 tasks gives 83, and the result is 0 when
        // nothing has completed.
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
        // Cleared first so that addTask stops submitting while the pool drains.
        running = false;
        if (executorService != null) {
            executorService.shutdown();
            try {
                // Queued tasks get up to 10 seconds to finish before the pool is forced down, and
                // tasks that never started may be dropped.
                if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
                Nightcore.LOGGER.info("Queue manager shut down successfully");
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                // Restores the interrupt flag for the caller after forcing shutdown.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    public boolean isRunning() {
        return running;
    }
}
