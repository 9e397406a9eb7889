/*
 * Schedules three repeating jobs on separate daemon java.util.Timer threads: inventory snapshots
 * and chunk saves at configurable hour intervals, and a daily cleanup of old logs and backups. The
 * two save jobs hand their work to the server thread through server.execute, so player and world
 * access happens there. Cleanup runs directly on its own timer thread. Each job checks the global
 * pause when it actually runs and returns early if paused. stop cancels whichever timers start
 * created.
 */
package net.drameto.essential_core.task;

import java.util.Timer;
import java.util.TimerTask;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.essential_core.Config;
import net.drameto.essential_core.Essentialcore;
import net.drameto.essential_core.data.ChunkManager;
import net.drameto.essential_core.data.InventoryManager;
import net.drameto.essential_core.pause.PauseManager;

public class AutoSaveTask {

    private final MinecraftServer server;

    private Timer inventoryTimer;
    private Timer chunkTimer;
    private Timer cleanupTimer;

    public AutoSaveTask(MinecraftServer server) {
        this.server = server;
    }

    public void start() {
        // Default of 3 * 60 * 60 * 1000 = 10,800,000 ms, kept if the config is not loaded.
        long inventoryInterval = 3 * 60 * 60 * 1000L; // 3 hours default
        long chunkInterval = 3 * 60 * 60 * 1000L;     // 3 hours default

        // Try to read from config, but use defaults if not loaded yet
        try {
            // Converts hours to milliseconds; a value of 6 gives 21,600,000 ms, and the trailing
            // long literal makes the last multiplication long. If this first read succeeds but the
            // next throws, inventory keeps its configured interval while chunks keep the default.
            inventoryInterval = Config.INVENTORY_SAVE_HOURS.get() * 60 * 60 * 1000L;
            chunkInterval = Config.CHUNK_SAVE_HOURS.get() * 60 * 60 * 1000L;
        } catch (IllegalStateException e) {
            // Config not loaded yet, use defaults
            Essentialcore.LOGGER.warn("Config not loaded yet, using default intervals: 3 hours");
        }

        // Start inventory save timer
        inventoryTimer = new Timer("NightCore-InventorySaver", true);
        // The first run comes one full interval after start, not immediately. Fixed-rate
        // scheduling catches up on missed runs in quick succession if the timer thread falls
        // behind.
        inventoryTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                saveAllInventories();
            }
        }, inventoryInterval, inventoryInterval);

        // Start chunk save timer
        chunkTimer = new Timer("NightCore-ChunkSaver", true);
        chunkTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                saveAllChunks();
            }
        }, chunkInterval, chunkInterval);

        // Start unified cleanup timer - runs every 24 hours
        long cleanupInterval = 24 * 60 * 60 * 1000L; // 24 hours
        cleanupTimer = new Timer("NightCore-LogCleanup", true);
        // First cleanup runs one minute after start, then every 24 hours, independent of the save
        // intervals.
        cleanupTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                cleanupAll();
            }
        }, 60 * 1000L, cleanupInterval); // Initial delay of 1 minute

        // Dividing by 3,600,000 turns the intervals back into whole hours for the message.
        Essentialcore.LOGGER.info("Auto-save tasks started. Inventories: every {} hours, Chunks: every {} hours",
                inventoryInterval / (60 * 60 * 1000L), chunkInterval / (60 * 60 * 1000L));
        // Like the intervals above, these reads fall back when the config is not loaded yet.
        try {
            Essentialcore.LOGGER.info("Cleanup scheduled every 24 h (logs: {} days | chunk backups: {} days | inventory backups: {} days)",
                    Config.LOG_RETENTION_DAYS.get(),
                    Config.CLEANING_CHUNK_DAYS.get(),
                    Config.CLEANING_INVENTORY_DAYS.get());
        } catch (IllegalStateException e) {
            Essentialcore.LOGGER.warn("Config not loaded yet, cleanup scheduled every 24 h");
        }
    }

    public void stop() {
        if (inventoryTimer != null) inventoryTimer.cancel();
        if (chunkTimer != null) chunkTimer.cancel();
        if (cleanupTimer != null) cleanupTimer.cancel();
        Essentialcore.LOGGER.info("Auto-save tasks stopped");
    }

    private void saveAllInventories() {
        // Only queues the work, so the timer thread returns at once. The pause check happens when
        // the server thread runs the lambda, not when it was scheduled.
        server.execute(() -> {
            if (PauseManager.isPaused()) {
                return;
            }
            Essentialcore.LOGGER.info("Starting automatic inventory save...");

            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                InventoryManager.savePlayerInventory(player);
            }

            // The count is read after the loop, so it reflects the player list at logging time,
            // not the number of saves made.
            Essentialcore.LOGGER.info("Automatic inventory save completed for {} players", server.getPlayerList().getPlayerCount());
        });
    }

    private void saveAllChunks() {
        server.execute(() -> {
            if (PauseManager.isPaused()) {
                return;
            }
            Essentialcore.LOGGER.info("Starting automatic chunk save...");

            int chunkCount = 0;

            // Save chunks near players (3x3 area around each player)
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                ServerLevel level = player.level();
                ChunkPos playerChunk = player.chunkPosition();

                // Offsets -1 to 1 cover the player's own chunk and its eight neighbours, and only
                // loaded chunks are saved. Nearby players share chunks, which are then saved and
                // counted once per player, so chunkCount can exceed the number of distinct chunks.
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        ChunkPos pos = new ChunkPos(playerChunk.x() + x, playerChunk.z() + z);
                        if (level.hasChunk(pos.x(), pos.z())) {
                            ChunkManager.saveChunk(level, pos);
                            chunkCount++;
                        }
                    }
                }
            }

            Essentialcore.LOGGER.info("Automatic chunk save completed for {} chunks", chunkCount);
        });
    }

    private void cleanupAll() {
        // This runs on the timer thread, and any exception is caught here. An uncaught exception
        // in a TimerTask would end the Timer thread and stop all later cleanups.
        try {
            if (PauseManager.isPaused()) {
                return;
            }
            // The data store may not be ready at the first run, one minute after start. The check
            // skips only this run, and the next attempt comes 24 hours later.
            if (Essentialcore.getInstance().getDataStore() == null) {
                Essentialcore.LOGGER.warn("Cleanup skipped: data store not ready.");
                return;
            }
            int logDays = Config.LOG_RETENTION_DAYS.get();
            Essentialcore.LOGGER.info("Running log cleanup (retaining last {} days)...", logDays);
            Essentialcore.getInstance().getDataStore().cleanupOldLogs(logDays);

            int chunkDays = Config.CLEANING_CHUNK_DAYS.get();
            int inventoryDays = Config.CLEANING_INVENTORY_DAYS.get();
            // Backup cleanup is skipped when both retention values are 0 or less, while log
            // cleanup runs on every pass.
            if (chunkDays > 0 || inventoryDays > 0) {
                Essentialcore.LOGGER.info("Running backup cleanup (chunks: {} days, inventories: {} days)...",
                        chunkDays, inventoryDays);
                Essentialcore.getInstance().getDataStore().cleanupOldBackups(chunkDays, inventoryDays);
            }
        } catch (Exception e) {
            Essentialcore.LOGGER.error("Error during cleanup", e);
        }
    }
}
