/*
 * Answers a player's request for information about the chunk they are standing in. The position
 * and dimension are sent right away on the calling thread. The backup history and recent visitors
 * are then read on the shared task queue, and each result is posted back through the server's
 * execute() as its own block of chat. A thread-local date formatter renders the timestamps.
 */
package net.drameto.essential_core.command;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.essential_core.Essentialcore;
import net.drameto.essential_core.data.ChunkManager;
import net.drameto.essential_core.pause.PauseManager;
import net.drameto.essential_core.storage.FlatFileStore;

public class ChunkCommand {
    /**
     * SimpleDateFormat keeps internal state and is not thread-safe, so each queue worker gets its
     * own instance through ThreadLocal.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Returns 0 if the core is paused or the sender is not a player, otherwise 1 as soon as the
     * lookup is queued.
     */
    public static int showChunkInfo(CommandSourceStack source) {
        if (PauseManager.isPaused()) {
            source.sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return 0;
        }

        if (!(source.getEntity() instanceof ServerPlayer)) {
            source.sendFailure(Component.literal("This command can only be used by players!"));
            return 0;
        }

        ServerPlayer player = (ServerPlayer) source.getEntity();
        ChunkPos chunkPos = player.chunkPosition();
        ServerLevel level = player.level();
        // The dimension ID string is the world key used by both lookups below.
        String world = player.level().dimension().identifier().toString();

        player.sendSystemMessage(Component.literal("§6§l===== Chunk Information ====="));
        player.sendSystemMessage(Component.literal("§eChunk Position: §f[" + chunkPos.x() + ", " + chunkPos.z() + "]"));
        player.sendSystemMessage(Component.literal("§eWorld: §f" + world));

        // Get chunk backups
        Essentialcore.getInstance().getQueueManager().addTask(() -> {
            try {
                // Read on the queue thread; every entry returned is printed, in the order
                // returned.
                List<ChunkManager.ChunkBackup> backups = ChunkManager.getChunkBackups(world, chunkPos.x(), chunkPos.z());

                // Each execute() call sends one block of messages; the backups block is scheduled
                // before the visitors block.
                level.getServer().execute(() -> {
                    player.sendSystemMessage(Component.literal("§6Last 5 backups:"));
                    if (backups.isEmpty()) {
                        player.sendSystemMessage(Component.literal("§7No backups found for this chunk."));
                    } else {
                        for (ChunkManager.ChunkBackup backup : backups) {
                            String date = DATE_FORMAT.get().format(new Date(backup.timestamp));
                            player.sendSystemMessage(Component.literal(
                                    String.format("§e#%d §7[%s]", backup.backupNumber, date)
                            ));
                        }
                    }
                });

                // Get last 5 different players who visited this chunk
                List<FlatFileStore.ChunkVisitorInfo> visitors = Essentialcore.getInstance().getDataStore()
                        .getRecentChunkVisitors(world, chunkPos.x(), chunkPos.z(), 5);

                StringBuilder playersInfo = new StringBuilder();
                int count = 0;
                // Numbered from 1 with ++count, and each entry starts with a newline so that one
                // chat message holds the whole list. For example, two visitors give lines "1." and
                // "2.".
                for (FlatFileStore.ChunkVisitorInfo visitor : visitors) {
                    String date = DATE_FORMAT.get().format(new Date(visitor.timestamp));
                    playersInfo.append(String.format("\n§e%d. §f%s §7[%s]",
                            ++count, visitor.playerName, date));
                }

                final String finalPlayersInfo = playersInfo.toString();
                level.getServer().execute(() -> {
                    player.sendSystemMessage(Component.literal("§6Last 5 different players in this chunk:"));
                    // An empty string means the store returned no visitors.
                    if (finalPlayersInfo.isEmpty()) {
                        player.sendSystemMessage(Component.literal("§7No player data found."));
                    } else {
                        player.sendSystemMessage(Component.literal(finalPlayersInfo));
                    }
                });

            } catch (Exception e) {
                // Any failure is logged, and an error line is posted to the player on the server
                // thread; a backups block posted before the failure has already been scheduled.
                Essentialcore.LOGGER.error("Failed to get chunk info", e);
                level.getServer().execute(() ->
                        player.sendSystemMessage(Component.literal("§cError retrieving chunk data!"))
                );
            }
        });

        return 1;
    }
}
