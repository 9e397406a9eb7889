package net.drameto.nightcore.command;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.util.PauseManager;

/**
 * Keeps one undo record per executor and undoes it by restoring the next older backup.
 */
public class UndoCommand {
    
    // Track last rollback for each player {playerUUID: rollbackInfo}. Written on the server thread
    // and cleared on queue workers, hence concurrent.
    private static final Map<UUID, RollbackInfo> lastRollbacks = new ConcurrentHashMap<>();
    
    /**
     * type chooses the undo branch. chunkX, chunkZ, radius and world apply only to "chunk", and
     * playerName only to "player".
     */
    private static class RollbackInfo {
        String type; // "chunk" or "player"
        int backupNumber;
        String playerName;
        int chunkX;
        int chunkZ;
        int radius;
        String world;
        long timestamp;
    }
    
    public static int undo(CommandSourceStack source) {
        if (PauseManager.isPaused()) {
            source.sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return 0;
        }
        
        if (!(source.getEntity() instanceof ServerPlayer)) {
            source.sendFailure(Component.literal("§cThis command can only be used by players!"));
            return 0;
        }
        
        ServerPlayer player = (ServerPlayer) source.getEntity();
        // Records are keyed by the player who ran the rollback, not by the target.
        RollbackInfo lastRollback = lastRollbacks.get(player.getUUID());
        
        if (lastRollback == null) {
            source.sendFailure(Component.literal("§cYou don't have any recent rollback to undo!"));
            return 0;
        }
        
        // Check if rollback is too old (more than 1 hour)
        long timeSince = System.currentTimeMillis() - lastRollback.timestamp;
        // 3,600,000 ms = 60 * 60 * 1000. A stale record is dropped, so the next undo reports that
        // there is nothing to undo.
        if (timeSince > 3600000) { // 1 hour in milliseconds
            source.sendFailure(Component.literal("§cYour last rollback is too old to undo (>1 hour)!"));
            lastRollbacks.remove(player.getUUID());
            return 0;
        }
        
        // Undo by rolling back to the next older backup
        player.sendSystemMessage(Component.literal("§e... Undoing last rollback..."));
        
        // The command returns as soon as the task is queued. The outcome arrives later as
        // messages.
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                // An unrecognised type does nothing, but the record is still removed afterwards.
                if ("chunk".equals(lastRollback.type)) {
                    // Get previous backup and restore it
                    undoChunkRollback(player, lastRollback);
                } else if ("player".equals(lastRollback.type)) {
                    // Get previous backup and restore it
                    undoPlayerRollback(player, lastRollback);
                }
                
                // Both undo helpers catch their own exceptions, so the record is removed even when
                // the restore failed.
                lastRollbacks.remove(player.getUUID());
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to undo rollback", e);
                player.sendSystemMessage(Component.literal("§cFailed to undo rollback: " + e.getMessage()));
            }
        });
        
        return 1;
    }
    
    /**
     * Restores every chunk of the recorded square, the centre and the radius around it.
     */
    private static void undoChunkRollback(ServerPlayer player, RollbackInfo info) {
        try {
            // Get previous backup (one before the one used for rollback)
            int previousBackupNumber = info.backupNumber + 1;
            
            player.sendSystemMessage(Component.literal("§aRestoring chunk to state before rollback..."));
            // As in the rollback, a chunk that fails is counted and the others go on; only when
            // every chunk fails is the undo reported as failed.
            Exception failure = null;
            int failed = 0;
            for (int x = -info.radius; x <= info.radius; x++) {
                for (int z = -info.radius; z <= info.radius; z++) {
                    try {
                        RollbackCommand.performChunkRollback(player, info.chunkX + x, info.chunkZ + z, info.world, previousBackupNumber);
                    } catch (Exception e) {
                        failure = e;
                        failed++;
                    }
                }
            }
            if (failed == (info.radius * 2 + 1) * (info.radius * 2 + 1)) {
                throw failure;
            }
            
            player.sendSystemMessage(Component.literal("§aOK Undo completed! Chunk restored to previous state."
                    + (failed > 0 ? " Failed: " + failed : "")));
        } catch (Exception e) {
            player.sendSystemMessage(Component.literal("§cFailed to undo chunk rollback: " + e.getMessage()));
        }
    }
    
    private static void undoPlayerRollback(ServerPlayer player, RollbackInfo info) {
        try {
            // Get previous backup (one before the one used for rollback)
            int previousBackupNumber = info.backupNumber + 1;
            
            player.sendSystemMessage(Component.literal("§aRestoring player inventory to state before rollback..."));
            
            // Find target player
            ServerPlayer targetPlayer = player.server.getPlayerList().getPlayerByName(info.playerName);
            if (targetPlayer == null) {
                player.sendSystemMessage(Component.literal("§cTarget player is not online!"));
                // Returns without throwing, so the caller still removes the record.
                return;
            }
            
            RollbackCommand.performPlayerRollback(targetPlayer, previousBackupNumber);
            
            player.sendSystemMessage(Component.literal("§aOK Undo completed! Player inventory restored to previous state."));
        } catch (Exception e) {
            player.sendSystemMessage(Component.literal("§cFailed to undo player rollback: " + e.getMessage()));
        }
    }
    
    // Called by RollbackCommand to track rollbacks
    public static void trackRollback(ServerPlayer executor, String type, int backupNumber, String playerName, int chunkX, int chunkZ, int radius, String world) {
        // Replaces any earlier record for this executor, so only the latest rollback can be
        // undone.
        RollbackInfo info = new RollbackInfo();
        info.type = type;
        info.backupNumber = backupNumber;
        info.playerName = playerName;
        info.chunkX = chunkX;
        info.chunkZ = chunkZ;
        info.radius = radius;
        info.world = world;
        // This timestamp starts the one-hour window that undo checks.
        info.timestamp = System.currentTimeMillis();
        
        lastRollbacks.put(executor.getUUID(), info);
    }
}
