/*
 * Restores chunk areas and player inventories from saved backups, where a backup number is a
 * 1-based position in the list that ChunkManager or InventoryManager returns for a chunk or
 * player. The command methods check their input, report to the command source and record the
 * action through UndoCommand.trackRollback. The chunk command runs its per-chunk loop as a task on
 * the shared queue manager and reports back on the server thread. The perform methods restore
 * without messages and signal problems by throwing an Exception instead.
 */
package net.drameto.nightcore.command;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.data.ChunkManager;
import net.drameto.nightcore.data.InventoryManager;

public class RollbackCommand {
    
    /**
     * Rollback chunks in radius
     */
    public static int rollbackChunk(CommandSourceStack source, int radius, int backupNumber) {
        // A player is required because its chunk is the center of the area, its level is the
        // target world and it receives the final message.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players!"));
            return 0;
        }
        
        // Backup numbers are 1-based list positions, so 0 or less is rejected here.
        if (backupNumber < 1) {
            source.sendFailure(Component.literal("§cBackup number must be at least 1!"));
            return 0;
        }
        
        ChunkPos centerChunk = player.chunkPosition();
        ServerLevel level = player.serverLevel();
        String world = level.dimension().location().toString();
        
        source.sendSuccess(() -> Component.literal("§eStarting chunk rollback with radius " + radius + "..."), true);
        
        // Track rollback for undo
        UndoCommand.trackRollback(player, "chunk", backupNumber, "", centerChunk.x, centerChunk.z, radius, world);
        
        // The undo record above is made before this task runs, so it exists even if every chunk
        // fails. The command returns 1 once the task is queued, not when the chunks are restored.
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            int restoredCount = 0;
            int failedCount = 0;
            
            // Walks a square of side 2*radius+1 around the player's chunk; radius 2 with center
            // (10, -3) covers x 8..12 and z -5..-1, which is 25 chunks.
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    int chunkX = centerChunk.x + x;
                    int chunkZ = centerChunk.z + z;
                    
                    List<ChunkManager.ChunkBackup> backups = 
                        ChunkManager.getChunkBackups(world, chunkX, chunkZ);
                    
                    // A chunk with fewer backups than requested counts as failed, the same as a
                    // restore that returns false.
                    if (backups.size() >= backupNumber) {
                        // The requested number only picks the list position; restoreChunk receives
                        // the backup's own stored backupNumber, which need not be equal to it.
                        ChunkManager.ChunkBackup backup = backups.get(backupNumber - 1);
                        if (ChunkManager.restoreChunk(level, chunkX, chunkZ, backup.backupNumber)) {
                            restoredCount++;
                        } else {
                            failedCount++;
                        }
                    } else {
                        failedCount++;
                    }
                }
            }
            
            // Computed from the radius rather than counted; radius 1 gives 3*3 = 9.
            final int totalChunks = (radius * 2 + 1) * (radius * 2 + 1);
            final int finalRestoredCount = restoredCount;
            final int finalFailedCount = failedCount;
            
            // The message is handed to the server's execute so it is sent from the server thread,
            // not from the queue task.
            player.server.execute(() -> {
                player.sendSystemMessage(Component.literal(
                    String.format("§aChunk rollback complete! Restored: %d, Failed: %d, Total: %d", 
                        finalRestoredCount, finalFailedCount, totalChunks)));
            });
        });
        
        return 1;
    }
    
    /**
     * Rollback player inventory
     */
    public static int rollbackPlayer(CommandSourceStack source, String targetPlayerName, int backupNumber) {
        if (backupNumber < 1) {
            source.sendFailure(Component.literal("§cBackup number must be at least 1!"));
            return 0;
        }
        
        // Only online players are found; a null result leads to the offline branch, which restores
        // nothing.
        ServerPlayer targetPlayer = source.getServer().getPlayerList().getPlayerByName(targetPlayerName);
        
        if (targetPlayer != null) {
            // Player is online
            List<InventoryManager.InventoryBackup> backups = 
                InventoryManager.getPlayerInventories(targetPlayer.getUUID().toString());
            
            if (backups.size() >= backupNumber) {
                InventoryManager.InventoryBackup backup = backups.get(backupNumber - 1);
                if (InventoryManager.restorePlayerInventory(targetPlayer, backup.backupNumber)) {
                    source.sendSuccess(() -> Component.literal("§aSuccessfully restored inventory backup #" + backupNumber + " for " + targetPlayerName + "!"), true);
                    targetPlayer.sendSystemMessage(Component.literal("§aYour inventory has been restored by " + source.getTextName()));
                    
                    // Track rollback for undo
                    if (source.getEntity() instanceof ServerPlayer executor) {
                        // Undo is recorded only after a successful restore and only when a player
                        // ran the command. The chunk fields are zeroed or empty since they apply
                        // only to chunk rollbacks.
                        UndoCommand.trackRollback(executor, "player", backupNumber, targetPlayerName, 0, 0, 0, "");
                    }
                    return 1;
                } else {
                    source.sendFailure(Component.literal("§cFailed to restore inventory backup!"));
                    return 0;
                }
            } else {
                source.sendFailure(Component.literal("§cBackup #" + backupNumber + " not found! Only " + backups.size() + " backups available."));
                return 0;
            }
        } else {
            // Player is offline
            source.sendFailure(Component.literal("§cPlayer must be online to restore inventory!"));
            return 0;
        }
    }
    
    /**
     * Perform player rollback without sending messages
     */
    public static void performPlayerRollback(ServerPlayer targetPlayer, int backupNumber) throws Exception {
        // Uses the same selection as rollbackPlayer but sends no messages: a missing backup or a
        // false restore result becomes an Exception whose message the caller can show.
        List<InventoryManager.InventoryBackup> backups = 
            InventoryManager.getPlayerInventories(targetPlayer.getUUID().toString());
        
        if (backups.size() >= backupNumber) {
            InventoryManager.InventoryBackup backup = backups.get(backupNumber - 1);
            if (!InventoryManager.restorePlayerInventory(targetPlayer, backup.backupNumber)) {
                throw new Exception("Failed to restore inventory backup!");
            }
        } else {
            throw new Exception("Backup #" + backupNumber + " not found!");
        }
    }
    
    /**
     * Perform chunk rollback without sending messages
     */
    public static void performChunkRollback(ServerPlayer executor, int chunkX, int chunkZ, String world, int backupNumber) throws Exception {
        // The restore goes into the recorded world, wherever the executor stands now.
        ServerLevel level = executor.server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(world)));
        List<ChunkManager.ChunkBackup> backups = 
            ChunkManager.getChunkBackups(world, chunkX, chunkZ);
        
        // Restores this one chunk directly on the calling thread, unlike the queued loop in
        // rollbackChunk.
        if (backups.size() >= backupNumber) {
            ChunkManager.ChunkBackup backup = backups.get(backupNumber - 1);
            if (!ChunkManager.restoreChunk(level, chunkX, chunkZ, backup.backupNumber)) {
                throw new Exception("Failed to restore chunk backup!");
            }
        } else {
            throw new Exception("Backup #" + backupNumber + " not found!");
        }
    }
}
