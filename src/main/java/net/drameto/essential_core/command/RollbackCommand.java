/*
 * Restores chunks and player inventories from numbered backups on command, and gives the undo flow
 * variants that throw instead of messaging. Chunk rollback checks pause state, caller and backup
 * number, records the undo entry, then queues one task that walks the square of chunks around the
 * player and reports counts back through the server. Player rollback runs at once: it needs the
 * target online and enough backups, and it records the undo entry only on success and only for a
 * player executor. The perform methods repeat the pause, count and restore checks for one chunk or
 * one inventory and signal each failure with an exception.
 */
package net.drameto.essential_core.command;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.essential_core.Essentialcore;
import net.drameto.essential_core.data.ChunkManager;
import net.drameto.essential_core.data.InventoryManager;
import net.drameto.essential_core.pause.PauseManager;

public class RollbackCommand {

    /**
     * Returns 1 as soon as the task is queued, before any chunk is touched; the real outcome
     * reaches the player only through the later summary message.
     */
    public static int rollbackChunk(CommandSourceStack source, int radius, int backupNumber) {
        if (PauseManager.isPaused()) {
            source.sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return 0;
        }

        // The centre chunk and the level both come from the executor's position, so a source
        // without a player entity cannot supply them.
        if (!(source.getEntity() instanceof ServerPlayer)) {
            source.sendFailure(Component.literal("This command can only be used by players!"));
            return 0;
        }

        ServerPlayer player = (ServerPlayer) source.getEntity();

        if (backupNumber < 1) {
            source.sendFailure(Component.literal("§cBackup number must be at least 1!"));
            return 0;
        }

        // Centre and level are captured here, so the queued task works on this area even if the
        // player moves before it runs.
        ChunkPos centerChunk = player.chunkPosition();
        ServerLevel level = player.level();
        // The dimension id as text keys the chunk backups and is stored for undo, where
        // performChunkRollback parses it back into a level.
        String world = level.dimension().identifier().toString();

        source.sendSuccess(() -> Component.literal("§eStarting chunk rollback with radius " + radius + "..."), true);

        // Track this rollback for /undo
        UndoCommand.trackRollback(player, "chunk", backupNumber, "", centerChunk.x(), centerChunk.z(), radius, world);

        // Add task to queue
        Essentialcore.getInstance().getQueueManager().addTask(() -> {
            int restoredCount = 0;
            int failedCount = 0;

            // The square spans centre ± radius on both axes: centre (10, -3) with radius 2 covers
            // chunk x 8..12 and z -5..-1.
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    int chunkX = centerChunk.x() + x;
                    int chunkZ = centerChunk.z() + z;

                // Check if backup exists
                List<ChunkManager.ChunkBackup> backups = ChunkManager.getChunkBackups(world, chunkX, chunkZ, backupNumber);
                // Backup #n counts as present only when the lookup returns at least n entries; a
                // chunk with fewer is counted as failed without a restore attempt.
                if (backups.size() >= backupNumber) {
                        if (ChunkManager.restoreChunk(level, chunkX, chunkZ, backupNumber)) {
                            restoredCount++;
                        } else {
                            failedCount++;
                        }
                    } else {
                        failedCount++;
                    }
                }
            }

            // Every visited chunk lands in exactly one counter, so restored plus failed equals
            // this: radius 2 gives 5 × 5 = 25.
            int totalChunks = (radius * 2 + 1) * (radius * 2 + 1);
            // The counters change inside the loop, so the lambda below needs these fixed copies.
            final int finalRestoredCount = restoredCount;
            final int finalFailedCount = failedCount;
            // The summary is handed to the server's executor rather than sent directly from the
            // task.
            level.getServer().execute(() -> {
                player.sendSystemMessage(Component.literal(String.format(
                    "§aChunk rollback complete! Restored: %d, Failed: %d, Total: %d",
                    finalRestoredCount, finalFailedCount, totalChunks
                )));
            });
        });

        return 1;
    }

    /**
     * Restores immediately, not through the queue, and accepts any source, so the console can use
     * it; returns 1 only when the restore succeeds.
     */
    public static int rollbackPlayer(CommandSourceStack source, String targetPlayerName, int backupNumber) {
        if (PauseManager.isPaused()) {
            source.sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return 0;
        }

        if (backupNumber < 1) {
            source.sendFailure(Component.literal("§cBackup number must be at least 1!"));
            return 0;
        }

        ServerPlayer targetPlayer = source.getServer().getPlayerList().getPlayerByName(targetPlayerName);
        if (targetPlayer == null) {
            source.sendFailure(Component.literal("§cPlayer must be online to restore inventory!"));
            return 0;
        }

        // Same presence rule as the chunk path: backup #3 needs at least three returned entries,
        // and the failure reports how many exist.
        List<InventoryManager.InventoryBackup> backups = InventoryManager.getPlayerInventories(targetPlayer.getUUID().toString(), backupNumber);
        if (backups.size() < backupNumber) {
            source.sendFailure(Component.literal("§cBackup #" + backupNumber + " not found! Only " + backups.size() + " backups available."));
            return 0;
        }

        if (InventoryManager.restorePlayerInventory(targetPlayer, backupNumber)) {
            source.sendSuccess(() -> Component.literal("§aSuccessfully restored inventory backup #" + backupNumber + " for " + targetPlayerName + "!"), true);
            targetPlayer.sendSystemMessage(Component.literal("§aYour inventory has been restored by " + source.getTextName()));

            // Track this rollback for /undo (if executed by player)
            if (source.getEntity() instanceof ServerPlayer) {
                // Chunk coordinates, radius and world have no meaning for an inventory rollback, so
                // zeros and an empty string are stored.
                UndoCommand.trackRollback((ServerPlayer) source.getEntity(), "player", backupNumber, targetPlayerName, 0, 0, 0, "");
            }

            return 1;
        } else {
            source.sendFailure(Component.literal("§cFailed to restore inventory backup!"));
            return 0;
        }
    }

    /**
     * Perform player rollback (for undo command)
     */
    public static void performPlayerRollback(ServerPlayer targetPlayer, int backupNumber) throws Exception {
        // Same checks as rollbackPlayer except the online lookup, which undoPlayerRollback does
        // first; each failure becomes an exception whose message UndoCommand shows.
        if (PauseManager.isPaused()) {
            throw new Exception("Essential Core is paused.");
        }

        List<InventoryManager.InventoryBackup> backups = InventoryManager.getPlayerInventories(targetPlayer.getUUID().toString(), backupNumber);
        if (backups.size() < backupNumber) {
            throw new Exception("Backup #" + backupNumber + " not found!");
        }

        if (!InventoryManager.restorePlayerInventory(targetPlayer, backupNumber)) {
            throw new Exception("Failed to restore inventory backup!");
        }
    }

    /**
     * Perform chunk rollback (for undo command)
     */
    public static void performChunkRollback(ServerPlayer executor, int chunkX, int chunkZ, String world, int backupNumber) throws Exception {
        // Handles a single chunk; undoChunkRollback loops over the square and counts each thrown
        // failure.
        if (PauseManager.isPaused()) {
            throw new Exception("Essential Core is paused.");
        }

        // The level restored into is the recorded world, wherever the executor stands now.
        ServerLevel level = executor.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.tryParse(world)));
        List<ChunkManager.ChunkBackup> backups = ChunkManager.getChunkBackups(world, chunkX, chunkZ, backupNumber);
        if (backups.size() < backupNumber) {
            throw new Exception("Backup #" + backupNumber + " not found!");
        }

        if (!ChunkManager.restoreChunk(level, chunkX, chunkZ, backupNumber)) {
            throw new Exception("Failed to restore chunk backup!");
        }
    }
}
