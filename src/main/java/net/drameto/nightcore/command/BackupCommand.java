/*
 * Runs player-inventory and chunk backups for commands without doing the work on the command
 * thread. Each entry point checks the pause flag, announces the start, snapshots the online
 * players and queues one task. That task posts inventory saves back to the server thread, saves
 * the loaded chunks around each player directly through ChunkManager, records the elapsed time
 * with the queue manager, and posts the completion message to the server thread. A return of 1
 * means only that the task was queued, not that the backup finished.
 */
package net.drameto.nightcore.command;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.data.ChunkManager;
import net.drameto.nightcore.data.InventoryManager;
import net.drameto.nightcore.util.PauseManager;

public class BackupCommand {

    /**
     * Saves every online player's inventory plus the loaded chunks in a 3x3 square around each
     * player; while paused it returns 0 and queues nothing.
     */
    public static int backupAll(CommandSourceStack source) {
        if (PauseManager.isPaused()) {
            source.sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("§eStarting full backup (players + chunks)..."), true);

        // Copied here on the command thread, so players who join or leave before the task runs do
        // not change the loop.
        List<ServerPlayer> players = List.copyOf(source.getServer().getPlayerList().getPlayers());

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            long startTime = System.currentTimeMillis();
            int playerCount = 0;

            for (ServerPlayer player : players) {
                // The inventory is read on the server thread, not on this queue thread.
                source.getServer().execute(() -> InventoryManager.savePlayerInventory(player));
                // Counts saves scheduled, not finished: the task does not wait for the posted
                // saves, so one that fails later is still counted.
                playerCount++;
            }

            int chunkCount = 0;
            // A chunk inside the squares of two nearby players is saved and counted once for each
            // of them; a lone player with all nine surrounding chunks loaded gives Chunks: 9.
            for (ServerPlayer player : players) {
                ServerLevel level = player.serverLevel();
                ChunkPos playerChunk = player.chunkPosition();

                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        ChunkPos pos = new ChunkPos(playerChunk.x + x, playerChunk.z + z);
                        // Only chunks already loaded are saved, so none are loaded just to back
                        // them up. saveChunk reads the blocks here on the queue worker (the level's
                        // block map is thread-safe) and queues the write to storage.
                        if (level.hasChunk(pos.x, pos.z)) {
                            ChunkManager.saveChunk(level, pos);
                            chunkCount++;
                        }
                    }
                }
            }

            // Covers only the queue-side work, since the inventory saves run later on the server
            // thread.
            long duration = System.currentTimeMillis() - startTime;
            Nightcore.getInstance().getQueueManager().recordBackup(duration);

            // Lambdas need effectively final locals, and the counters were changed inside the
            // loops.
            int finalPlayerCount = playerCount;
            int finalChunkCount = chunkCount;

            // Posted to the server thread rather than sent from the queue worker.
            source.getServer().execute(() ->
                    source.sendSuccess(() -> Component.literal(
                            String.format("§aFull backup complete! Players: %d, Chunks: %d (took %d ms)",
                                    finalPlayerCount, finalChunkCount, duration)
                    ), true)
            );
        });

        return 1;
    }

    /**
     * Same flow as backupAll without the chunk pass; "Saved N inventories" reports how many saves
     * were posted.
     */
    public static int backupPlayers(CommandSourceStack source) {
        if (PauseManager.isPaused()) {
            source.sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("§eStarting player inventory backup..."), true);

        List<ServerPlayer> players = List.copyOf(source.getServer().getPlayerList().getPlayers());

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            long startTime = System.currentTimeMillis();
            int count = 0;

            for (ServerPlayer player : players) {
                // The inventory is read on the server thread, not on this queue thread.
                source.getServer().execute(() -> InventoryManager.savePlayerInventory(player));
                count++;
            }

            long duration = System.currentTimeMillis() - startTime;
            Nightcore.getInstance().getQueueManager().recordBackup(duration);

            int finalCount = count;
            source.getServer().execute(() ->
                    source.sendSuccess(() -> Component.literal("§aPlayer backup complete! Saved " + finalCount + " inventories (took " + duration + " ms)."), true)
            );
        });

        return 1;
    }

    /**
     * Uses a 5x5 square, two chunks each way, so a lone player with all of them loaded reports 25
     * chunks.
     */
    public static int backupChunks(CommandSourceStack source) {
        if (PauseManager.isPaused()) {
            source.sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("§eStarting chunk backup..."), true);

        List<ServerPlayer> players = List.copyOf(source.getServer().getPlayerList().getPlayers());

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            long startTime = System.currentTimeMillis();
            int count = 0;

            for (ServerPlayer player : players) {
                ServerLevel level = player.serverLevel();
                ChunkPos playerChunk = player.chunkPosition();

                for (int x = -2; x <= 2; x++) {
                    for (int z = -2; z <= 2; z++) {
                        ChunkPos pos = new ChunkPos(playerChunk.x + x, playerChunk.z + z);
                        // Unloaded chunks are skipped and not counted, so the total drops below 25
                        // for a player next to unloaded ground.
                        if (level.hasChunk(pos.x, pos.z)) {
                            ChunkManager.saveChunk(level, pos);
                            count++;
                        }
                    }
                }
            }

            long duration = System.currentTimeMillis() - startTime;
            Nightcore.getInstance().getQueueManager().recordBackup(duration);

            int finalCount = count;
            source.getServer().execute(() ->
                    source.sendSuccess(() -> Component.literal("§aChunk backup complete! Saved " + finalCount + " chunks (took " + duration + " ms)."), true)
            );
        });

        return 1;
    }
}
