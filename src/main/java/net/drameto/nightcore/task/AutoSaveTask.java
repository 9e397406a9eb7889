/*
 * Schedules three daemon timers that periodically save online players' inventories, save the
 * chunks around each player, and prune old logs and backups. start() reads the hour intervals from
 * config and falls back to three hours when a read throws IllegalStateException; stop() cancels
 * whichever timers exist. The two save tasks check the pause flag on their timer thread and then
 * hand the real work to the server thread with server.execute. Cleanup runs directly on its own
 * timer thread.
 */
package net.drameto.nightcore.task;

import java.util.Timer;
import java.util.TimerTask;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.data.ChunkManager;
import net.drameto.nightcore.data.InventoryManager;
import net.drameto.nightcore.storage.BinaryStorageManager;
import net.drameto.nightcore.util.PauseManager;

public class AutoSaveTask {
    
    private final MinecraftServer server;
    /**
     * Each timer stays null until start() runs, and stop() checks for null, so stop() can be
     * called before start().
     */
    private Timer inventoryTimer;
    private Timer chunkTimer;
    private Timer cleanupTimer;
    
    public AutoSaveTask(MinecraftServer server) {
        this.server = server;
    }
    
    public void start() {
        // Default of 3 h in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000.
        long inventoryInterval = 3 * 60 * 60 * 1000L;
        long chunkInterval = 3 * 60 * 60 * 1000L;
        
        try {
            // Hours times 3,600,000 gives milliseconds, so 6 hours becomes 21,600,000; the L
            // suffix makes the last multiplication long. If the first read succeeds and the second
            // throws, the inventory interval keeps its configured value and the chunk interval
            // stays at the default. A value of zero or less would make scheduleAtFixedRate throw
            // IllegalArgumentException.
            inventoryInterval = Config.INVENTORY_SAVE_HOURS.get() * 60 * 60 * 1000L;
            chunkInterval = Config.CHUNK_SAVE_HOURS.get() * 60 * 60 * 1000L;
        } catch (IllegalStateException e) {
            Nightcore.LOGGER.warn("Config not loaded yet, using default intervals: 3 hours");
        }
        
        // The true flag makes the timer thread a daemon, so it does not keep the JVM alive. The
        // first run comes one full interval after start(), not at once.
        inventoryTimer = new Timer("NightCore-InventorySaver", true);
        inventoryTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                saveAllInventories();
            }
        }, inventoryInterval, inventoryInterval);
        
        chunkTimer = new Timer("NightCore-ChunkSaver", true);
        chunkTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                saveAllChunks();
            }
        }, chunkInterval, chunkInterval);

        // Cleanup first runs one minute after start (60,000 ms) and then every 24 h (86,400,000
        // ms).
        cleanupTimer = new Timer("NightCore-LogCleanup", true);
        cleanupTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                cleanupAll();
            }
        }, 60_000L, 24 * 60 * 60 * 1000L);
        
        // Dividing back by 3,600,000 logs whole hours, so 10,800,000 ms prints 3.
        Nightcore.LOGGER.info("Auto-save tasks started. Inventories: every {} hours, Chunks: every {} hours",
            inventoryInterval / (60 * 60 * 1000L),
            chunkInterval / (60 * 60 * 1000L));
        // Like the intervals above, these config reads fall back when the config is not loaded yet.
        try {
            Nightcore.LOGGER.info("Cleanup scheduled every 24 h (logs: {} days | chunk backups: {} days | inventory backups: {} days)",
                Config.LOG_RETENTION_DAYS.get(),
                Config.CLEANING_CHUNK_DAYS.get(),
                Config.CLEANING_INVENTORY_DAYS.get());
        } catch (IllegalStateException e) {
            Nightcore.LOGGER.warn("Config not loaded yet, cleanup scheduled every 24 h");
        }
    }
    
    /**
     * Timer.cancel discards the scheduled runs, but a task that is already executing finishes.
     */
    public void stop() {
        if (inventoryTimer != null) {
            inventoryTimer.cancel();
        }
        if (chunkTimer != null) {
            chunkTimer.cancel();
        }
        if (cleanupTimer != null) {
            cleanupTimer.cancel();
        }
        Nightcore.LOGGER.info("Auto-save tasks stopped");
    }
    
    /**
     * The player loop is queued with server.execute, so it runs on the server thread rather than
     * on the timer thread.
     */
    private void saveAllInventories() {
        if (PauseManager.isPaused()) {
            return;
        }
        server.execute(() -> {
            Nightcore.LOGGER.info("Starting automatic inventory save...");
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                InventoryManager.savePlayerInventory(player);
            }
            // The count is read again after the loop, so it is the current player count, not the
            // number of iterations.
            Nightcore.LOGGER.info("Automatic inventory save completed for {} players", 
                server.getPlayerList().getPlayerCount());
        });
    }
    
    private void saveAllChunks() {
        if (PauseManager.isPaused()) {
            return;
        }
        server.execute(() -> {
            Nightcore.LOGGER.info("Starting automatic chunk save...");
            int chunkCount = 0;
            // Visits the 3x3 block of chunks centred on each player's chunk, which is up to nine
            // per player. A chunk near two players is saved and counted once for each of them.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                ServerLevel level = player.serverLevel();
                ChunkPos playerChunk = player.chunkPosition();
                
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        ChunkPos pos = new ChunkPos(playerChunk.x + x, playerChunk.z + z);
                        // hasChunk skips positions that are not loaded, so only loaded chunks are
                        // saved or counted.
                        if (level.hasChunk(pos.x, pos.z)) {
                            ChunkManager.saveChunk(level, pos);
                            chunkCount++;
                        }
                    }
                }
            }
            Nightcore.LOGGER.info("Automatic chunk save completed for {} chunks", chunkCount);
        });
    }

    /**
     * The catch-all keeps an exception from escaping run(); an uncaught exception would end the
     * Timer thread and every later cleanup run.
     */
    private void cleanupAll() {
        try {
            if (PauseManager.isPaused()) {
                return;
            }
            BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
            if (storage == null) {
                Nightcore.LOGGER.warn("Cleanup skipped: storage not ready.");
                return;
            }
            int logDays = Config.LOG_RETENTION_DAYS.get();
            Nightcore.LOGGER.info("Running log cleanup (retaining last {} days)...", logDays);
            storage.cleanupLogs(logDays);

            // Log cleanup always runs. Backup cleanup runs only when at least one day count is
            // positive, so setting both to 0 skips it.
            int chunkDays = Config.CLEANING_CHUNK_DAYS.get();
            int inventoryDays = Config.CLEANING_INVENTORY_DAYS.get();
            if (chunkDays > 0 || inventoryDays > 0) {
                Nightcore.LOGGER.info("Running backup cleanup (chunks: {} days, inventories: {} days)...",
                    chunkDays, inventoryDays);
                storage.cleanupBackupRetention(chunkDays, inventoryDays);
            }
        } catch (Exception e) {
            Nightcore.LOGGER.error("Error during cleanup", e);
        }
    }
}
