/*
 * Builds a status report for a command source from JVM memory figures, the on-disk sizes of the
 * data and event directories, counters and backup timing from the shared queue manager, and the
 * server's average tick time. All figures are gathered first and then sent as chat lines grouped
 * into sections. The report ends with a status level derived from the pending task count. Any
 * exception is reported as one failure message and logged, and getDirectorySize supplies the
 * recursive byte counts.
 */
package net.drameto.nightcore.command;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.queue.QueueManager;

public class StatusCommand {
    
    public static int showStatus(CommandSourceStack source) {
        try {
            QueueManager queueManager = Nightcore.getInstance().getQueueManager();
            
            // Memory usage
            Runtime runtime = Runtime.getRuntime();
            // Integer division makes every figure whole megabytes. With total 2048 and free 512,
            // used is 1536; with max 4096 that is 37.5 percent, and Available shows 2560 MB.
            long maxMemory = runtime.maxMemory() / 1024 / 1024; // MB
            long totalMemory = runtime.totalMemory() / 1024 / 1024; // MB
            long freeMemory = runtime.freeMemory() / 1024 / 1024; // MB
            long usedMemory = totalMemory - freeMemory;
            // Measured against the maximum heap, not the committed total, so the percentage stays
            // low while the heap can still grow.
            double memoryUsagePercent = (double) usedMemory / maxMemory * 100;
            
            // Storage usage
            File storageDir = new File("config/essential-core/data");
            // Paths resolve against the working directory, and a missing directory counts as 0.
            // Storage is truncated to MB on its own, while the two event directories are summed
            // first and then truncated.
            long storageSizeMB = getDirectorySize(storageDir) / 1024 / 1024; // MB
            File eventsDir = new File("config/essential-core/events");
            File serverEventsDir = new File("config/essential-core/server-events");
            long logsSizeMB = (getDirectorySize(eventsDir) + getDirectorySize(serverEventsDir)) / 1024 / 1024; // MB
            
            // Queue statistics
            long tasksProcessed = queueManager.getTasksProcessed();
            long tasksQueued = queueManager.getTasksQueued();
            long pendingTasks = queueManager.getPendingTasks();
            long failedTasks = queueManager.getFailedTasks();
            long avgProcessingTime = queueManager.getAverageProcessingTime();
            
            // Backup statistics
            long lastBackupTime = queueManager.getLastBackupTime();
            long lastBackupDuration = queueManager.getLastBackupDuration();
            // A time of 0 or less shows Never. Otherwise only the hour, minute and second appear,
            // in the JVM's default time zone.
            String lastBackupStr = lastBackupTime > 0 ? 
                new SimpleDateFormat("HH:mm:ss").format(new Date(lastBackupTime)) : "Never";
            
            // Server TPS (approximate)
            double tps = source.getServer().getAverageTickTimeNanos() > 0 ? 
                Math.min(20.0, 1_000_000_000.0 / source.getServer().getAverageTickTimeNanos()) : 20.0;
            
            // Status header
            source.sendSuccess(() -> Component.literal("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
            // Report lines pass false, so they go only to the requester and are not broadcast to
            // other operators.
            source.sendSuccess(() -> Component.literal("§6§l         Essential Core Status Report"), false);
            source.sendSuccess(() -> Component.literal("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
            source.sendSuccess(() -> Component.literal(""), false);
            
            // Memory usage
            source.sendSuccess(() -> Component.literal("§e§l▸ Memory Usage:"), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Used: §f%d MB §7/ §f%d MB §7(§f%.1f%%§7)", 
                usedMemory, maxMemory, memoryUsagePercent)), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Available: §f%d MB", maxMemory - usedMemory)), false);
            source.sendSuccess(() -> Component.literal(""), false);
            
            // Storage usage
            source.sendSuccess(() -> Component.literal("§e§l▸ Storage:"), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Binary Storage Size: §f%d MB", storageSizeMB)), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Logs Size: §f%d MB", logsSizeMB)), false);
            // Adds two already-truncated values, so the total can be 1 MB under the combined size:
            // 1.6 MB plus 1.6 MB shows 2.
            source.sendSuccess(() -> Component.literal(String.format("§7  Total: §f%d MB", storageSizeMB + logsSizeMB)), false);
            source.sendSuccess(() -> Component.literal(""), false);
            
            // Queue performance
            source.sendSuccess(() -> Component.literal("§e§l▸ Queue Performance:"), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Tasks Queued: §f%,d", tasksQueued)), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Tasks Processed: §f%,d", tasksProcessed)), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Pending Tasks: §f%,d", pendingTasks)), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Failed Tasks: §f%,d", failedTasks)), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Avg Processing Time: §f%d ms", avgProcessingTime)), false);
            source.sendSuccess(() -> Component.literal(""), false);
            
            // Backup info
            source.sendSuccess(() -> Component.literal("§e§l▸ Backup Information:"), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Last Backup: §f%s", lastBackupStr)), false);
            // Left out when no duration above 0 has been recorded.
            if (lastBackupDuration > 0) {
                source.sendSuccess(() -> Component.literal(String.format("§7  Last Backup Duration: §f%d ms", lastBackupDuration)), false);
            }
            source.sendSuccess(() -> Component.literal(""), false);
            
            // Server performance
            source.sendSuccess(() -> Component.literal("§e§l▸ Server Performance:"), false);
            // The rate is one second divided by the average tick time, capped at 20, and it is 20
            // when the average is 0. A 40 ms average gives 25 and shows 20.00; a 100 ms average
            // shows 10.00.
            source.sendSuccess(() -> Component.literal(String.format("§7  Server TPS: §f%.2f", tps)), false);
            // Reads the average again rather than reusing the value behind the TPS figure.
            source.sendSuccess(() -> Component.literal(String.format("§7  Avg Tick Time: §f%.2f ms", source.getServer().getAverageTickTimeNanos() / 1_000_000.0)), false);
            source.sendSuccess(() -> Component.literal(""), false);
            
            // Status indicator
            String statusColor;
            String statusText;
            // The level depends only on pending tasks: above 100 is BUSY, 11 to 100 is WORKING,
            // and 10 or fewer is IDLE. Each branch assigns both strings once, which keeps them
            // effectively final so the lambda below can capture them.
            if (pendingTasks > 100) {
                statusColor = "§c";
                statusText = "BUSY";
            } else if (pendingTasks > 10) {
                statusColor = "§e";
                statusText = "WORKING";
            } else {
                statusColor = "§a";
                statusText = "IDLE";
            }
            source.sendSuccess(() -> Component.literal("§e§l▸ Status: " + statusColor + "§l" + statusText), false);
            source.sendSuccess(() -> Component.literal("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
            
            return 1;
        } catch (Exception e) {
            // Lines already sent stay in the chat; any exception adds one failure line with the
            // exception's message and logs the stack trace.
            source.sendFailure(Component.literal("§c§l[EssentialCore]§r §cFailed to get status: " + e.getMessage()));
            Nightcore.LOGGER.error("Failed to get status", e);
            return 0;
        }
    }
    
    /**
     * Calculate directory size recursively
     */
    private static long getDirectorySize(File directory) {
        long length = 0;
        if (directory == null || !directory.exists()) {
            return 0;
        }
        
        // listFiles gives null for a non-directory or unreadable path, so such a path adds 0.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Anything that is not a regular file is recursed into, directories included.
                if (file.isFile()) {
                    length += file.length();
                } else {
                    length += getDirectorySize(file);
                }
            }
        }
        return length;
    }
}
