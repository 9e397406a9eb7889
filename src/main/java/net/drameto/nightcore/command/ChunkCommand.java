/*
 * Shows chunk details to the player who runs the command: the chunk coordinates and dimension are
 * sent at once, while the backup and visitor lookups run as a queued task off the server thread.
 * Results return to the player through server.execute, which runs each message block on the server
 * thread. The blocks are submitted with the backup list first and the player list second.
 */
package net.drameto.nightcore.command;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.data.ChunkManager;
import net.drameto.nightcore.storage.BinaryStorageManager;

public class ChunkCommand 
{
    /**
     * SimpleDateFormat is not thread-safe and is used on both queue worker threads and the server
     * thread, so each thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    
    public static int showChunkInfo(CommandSourceStack source) 
    {
        if (!(source.getEntity() instanceof ServerPlayer player)) 
        {
            source.sendFailure(Component.literal("This command can only be used by players!"));
            // A return of 0 tells the command dispatcher the command failed; only a player source
            // has a chunk position to look up.
            return 0;
        }
        
        ChunkPos chunkPos = player.chunkPosition();
        String world = player.level().dimension().location().toString();
        
        player.sendSystemMessage(Component.literal("§6§l===== Chunk Information ====="));
        player.sendSystemMessage(Component.literal("§eChunk Position: §f[" + chunkPos.x + ", " + chunkPos.z + "]"));
        player.sendSystemMessage(Component.literal("§eWorld: §f" + world));
        
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try 
            {
                // Runs on a queue thread; world is the namespaced dimension ID, such as
                // minecraft:overworld, and together with chunkPos.x and chunkPos.z it selects the
                // chunk.
                List<ChunkManager.ChunkBackup> backups = ChunkManager.getChunkBackups(world, chunkPos.x, chunkPos.z);
                
                // Schedule UI updates on main thread
                player.server.execute(() -> {
                    player.sendSystemMessage(Component.literal("§6Last 5 backups:"));
                    
                    if (backups.isEmpty()) {
                        player.sendSystemMessage(Component.literal("§7No backups found for this chunk."));
                    } else {
                        // Numbers each returned backup from 1 through i + 1; the timestamp is read
                        // as epoch milliseconds by the Date constructor.
                        for (int i = 0; i < backups.size(); i++) {
                            ChunkManager.ChunkBackup backup = backups.get(i);
                            String date = DATE_FORMAT.get().format(new Date(backup.timestamp));
                            
                            player.sendSystemMessage(Component.literal(
                                String.format("§e%d. §7[%s] §fBackup #: %d", 
                                    i + 1, date, backup.backupNumber)
                            ));
                        }
                    }
                });
                
                // Use binary storage for player records
                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
                StringBuilder playersInfo = new StringBuilder();
                int count = 0;
                
                // Storage is null before a server start, which leaves playersInfo empty and shows
                // the no-data message.
                if (storage != null) 
                {
                    for (BinaryStorageManager.ChunkPlayerEntry entry : 
                            storage.getRecentChunkPlayers(world, chunkPos.x, chunkPos.z, 5)) 
                    {
                        String date = DATE_FORMAT.get().format(new Date(entry.timestamp()));
                        // The pre-increment numbers entries from 1, and each entry starts with a
                        // newline so every player goes out in one message under the header.
                        playersInfo.append(String.format("\n§e%d. §f%s §7[%s]", 
                            ++count, entry.playerName(), date));
                    }
                }
                
                // Schedule final UI update on main thread
                final String finalPlayersInfo = playersInfo.toString();
                // Receives the string taken from the builder on the worker thread rather than the
                // builder itself.
                player.server.execute(() -> {
                    player.sendSystemMessage(Component.literal("§6Last 5 different players in this chunk:"));
                    
                    if (finalPlayersInfo.isEmpty()) {
                        player.sendSystemMessage(Component.literal("§7No player data found."));
                    } else {
                        player.sendSystemMessage(Component.literal(finalPlayersInfo));
                    }
                });
                
            } 
            catch (Exception e) 
            {
                // The backup messages may already be scheduled, so a failure in the player lookup
                // can show the backups followed by this error.
                Nightcore.LOGGER.error("Failed to get chunk info", e);
                // Schedule error message on main thread
                player.server.execute(() -> {
                    player.sendSystemMessage(Component.literal("§cError retrieving chunk data!"));
                });
            }
        });
        
        // Returns 1 as soon as the task is queued, before any lookup has run or failed.
        return 1;
    }
}
