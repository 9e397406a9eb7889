package net.drameto.nightcore.storage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.drameto.nightcore.Nightcore;

/**
 * Runs queued tasks one at a time on a single daemon worker thread, in the order they were
 * enqueued.
 */
public class AsyncWriteQueue {

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread worker;
    /**
     * Stays false until start(), so tasks enqueued before start() are dropped.
     */
    private volatile boolean running = false;

    public AsyncWriteQueue(String name) {
        this.worker = new Thread(this::runLoop, name);
        this.worker.setDaemon(true);
    }

    /**
     * A Thread can be started only once, so calling start() again after shutdown() throws
     * IllegalThreadStateException.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        worker.start();
    }

    /**
     * Tasks offered while not running are discarded without notice.
     */
    public void enqueue(Runnable task) {
        if (!running) {
            return;
        }
        queue.offer(task);
    }

    public void shutdown() {
        running = false;
        // An empty task wakes a waiting poll. An interrupt would end the loop, or a write that is
        // running, before the queued writes are done.
        queue.offer(() -> { });
        try {
            // Waits at most 2 seconds. The worker is a daemon, so it never holds up JVM exit.
            worker.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Keeps draining queued tasks after shutdown until the queue is empty.
    private void runLoop() {
        while (running || !queue.isEmpty()) {
            try {
                Runnable task = queue.poll(500, TimeUnit.MILLISECONDS);
                if (task != null) {
                    try {
                        task.run();
                    } catch (Exception e) {
                        Nightcore.LOGGER.error("Async write task failed", e);
                    }
                }
            } catch (InterruptedException e) {
                // Only an interrupt from outside lands here; after shutdown() it ends the loop at
                // once, even if tasks are still queued.
                if (!running) {
                    break;
                }
            }
        }
    }
}
