/*
 * Builds a status report for the command source covering JVM memory, stored data and text log
 * sizes, queue counters, the last backup and the server tick rate. showStatus gathers the figures,
 * then sends a fixed sequence of lines ending with a status word chosen from the pending task
 * count. Text log size comes from getDirectorySize, which walks two folders under the working
 * directory recursively. The lines are sent without the flag that relays them to other operators.
 */
package net.drameto.essential_core.command;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.drameto.essential_core.Essentialcore;
import net.drameto.essential_core.queue.QueueManager;

public class StatusCommand {
    
    /**
     * The values are collected before anything is sent, except the tick time, which is read again
     * for its line. Any exception yields one failure message and a log entry; lines already sent
     * stay visible.
     */
    public static int showStatus(CommandSourceStack source) {
        try {
            QueueManager queueManager = Essentialcore.getInstance().getQueueManager();
            
            // Get memory usage
            Runtime runtime = Runtime.getRuntime();
            // Each value is cut to whole MB on its own before subtracting: max 4096, total 2048,
            // free 512 gives used 1536.
            long maxMemory = runtime.maxMemory() / 1024 / 1024; // MB
            long totalMemory = runtime.totalMemory() / 1024 / 1024; // MB
            long freeMemory = runtime.freeMemory() / 1024 / 1024; // MB
            long usedMemory = totalMemory - freeMemory;
            // Usage is measured against the maximum heap, not the currently reserved total: 1536 /
            // 4096 gives 37.5%.
            double memoryUsagePercent = (double) usedMemory / maxMemory * 100.0;
            
            // Get data size
            long dataSizeMB = 0;
            // With no data store the data size shows as 0 MB.
            if (Essentialcore.getInstance().getDataStore() != null) {
                dataSizeMB = Essentialcore.getInstance().getDataStore().getDataSizeBytes() / 1024 / 1024;
            }
            
            // Calculate text logs size
            File eventsDir = new File("config/essential-core/events");
            File serverEventsDir = new File("config/essential-core/server-events");
            long textLogsSizeBytes = 0;
            textLogsSizeBytes += getDirectorySize(eventsDir);
            textLogsSizeBytes += getDirectorySize(serverEventsDir);
            // Bytes from both folders are summed before the cut to MB, so many small files still
            // add up: 1,843,200 bytes shows as 1 MB.
            long textLogsSizeMB = textLogsSizeBytes / 1024 / 1024;
            
            // dataSizeMB is assigned twice, so the lambdas below cannot capture it; this copy is
            // effectively final.
            final long finalDataSizeMB = dataSizeMB;
            
            // Get queue stats
            long tasksProcessed = queueManager.getTasksProcessed();
            long tasksQueued = queueManager.getTasksQueued();
            long pendingTasks = queueManager.getPendingTasks();
            long failedTasks = queueManager.getFailedTasks();
            long avgProcessingTime = queueManager.getAverageProcessingTime();
            
            // Get backup info
            long lastBackupTime = queueManager.getLastBackupTime();
            long lastBackupDuration = queueManager.getLastBackupDuration();
            // Zero or a negative time reads as "Never"; otherwise only the time of day is shown,
            // in the JVM's default zone, without the date.
            String lastBackupStr = lastBackupTime > 0
                ? new SimpleDateFormat("HH:mm:ss").format(new Date(lastBackupTime))
                : "Never";
            
            // Get server performance
            double tps = source.getServer().getAverageTickTimeNanos() > 0 
                ? Math.min(20.0, 1000000000.0 / source.getServer().getAverageTickTimeNanos())
                : 20.0;
            
            // Display status
            source.sendSuccess(() -> Component.literal("§6§l========================================"), false);
            source.sendSuccess(() -> Component.literal("§6§l         Essential Core Status Report"), false);
            source.sendSuccess(() -> Component.literal("§6§l========================================"), false);
            
            source.sendSuccess(() -> Component.literal(""), false);
            source.sendSuccess(() -> Component.literal("§e§l> Memory Usage:"), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Used: §f%d MB §7/ §f%d MB §7(§f%.1f%%§7)", 
                usedMemory, maxMemory, memoryUsagePercent)), false);
            // Available is max minus used, so it includes heap the JVM has not yet reserved: 4096
            // − 1536 = 2560 MB.
            source.sendSuccess(() -> Component.literal(String.format("§7  Available: §f%d MB", maxMemory - usedMemory)), false);
            
            source.sendSuccess(() -> Component.literal(""), false);
            source.sendSuccess(() -> Component.literal("§e§l> Storage:"), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Data Size: §f%d MB", finalDataSizeMB)), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Text Logs Size: §f%d MB", textLogsSizeMB)), false);
            // The total adds two already-truncated values, so it can be one below the size of the
            // combined bytes.
            source.sendSuccess(() -> Component.literal(String.format("§7  Total: §f%d MB", finalDataSizeMB + textLogsSizeMB)), false);
            
            source.sendSuccess(() -> Component.literal(""), false);
            source.sendSuccess(() -> Component.literal("§e§l> Queue Performance:"), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Tasks Queued: §f%,d", tasksQueued)), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Tasks Processed: §f%,d", tasksProcessed)), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Pending Tasks: §f%,d", pendingTasks)), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Failed Tasks: §f%,d", failedTasks)), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Avg Processing Time: §f%d ms", avgProcessingTime)), false);
            
            source.sendSuccess(() -> Component.literal(""), false);
            source.sendSuccess(() -> Component.literal("§e§l> Backup Information:"), false);
            source.sendSuccess(() -> Component.literal(String.format("§7  Last Backup: §f%s", lastBackupStr)), false);
            // The duration line is left out while the recorded duration is 0.
            if (lastBackupDuration > 0) {
                source.sendSuccess(() -> Component.literal(String.format("§7  Last Backup Duration: §f%d ms", lastBackupDuration)), false);
            }
            
            source.sendSuccess(() -> Component.literal(""), false);
            source.sendSuccess(() -> Component.literal("§e§l> Server Performance:"), false);
            // TPS is one second in nanoseconds divided by the average tick time, capped at 20:
            // 62.5 ms per tick gives 16.00, while 40 ms would give 25 and shows 20.00; no recorded
            // tick time also shows 20.
            source.sendSuccess(() -> Component.literal(String.format("§7  Server TPS: §f%.2f", tps)), false);
            // Nanoseconds are divided by one million to print milliseconds with two decimals.
            source.sendSuccess(() -> Component.literal(String.format("§7  Avg Tick Time: §f%.2f ms", source.getServer().getAverageTickTimeNanos() / 1_000_000.0)), false);
            
            source.sendSuccess(() -> Component.literal(""), false);
            // Assess and format status color
            String statusColor;
            String statusText;
            // More than 100 pending tasks reads BUSY, 11 to 100 WORKING, and 10 or fewer IDLE.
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
            source.sendSuccess(() -> Component.literal("§e§l> Status: " + statusColor + "§l" + statusText), false);
            source.sendSuccess(() -> Component.literal("§6§l========================================"), false);
            
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("§c§l[EssentialCore]§r §cFailed to get status: " + e.getMessage()));
            // The log keeps the stack trace, while the player sees only the exception message.
            Essentialcore.LOGGER.error("Failed to get status", e);
            return 0;
        }
    }
    
    /**
     * Adds up file lengths under the folder, descending into every entry that is not a plain file;
     * a null or missing path gives 0.
     */
    private static long getDirectorySize(File directory) {
        long size = 0;
        if (directory != null && directory.exists()) {
            File[] files = directory.listFiles();
            // listFiles yields null for a path that is not a directory or cannot be read, and that
            // entry then contributes 0.
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        size += file.length();
                    } else {
                        size += getDirectorySize(file);
                    }
                }
            }
        }
        return size;
    }
}
