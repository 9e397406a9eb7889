/*
 * Appends a chunk-entry record for a player through the task queue. Chunk and world are read
 * before queuing, so the record holds where the player stood at the call; the timestamp is taken
 * when the task runs.
 */
package net.drameto.nightcore.data;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.storage.BinaryStorageManager;

public class ChunkEntryLogger {
    public static void logChunkEntry(ServerPlayer player) {
        ChunkPos chunkPos = player.chunkPosition();
        String world = player.level().dimension().location().toString();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Nightcore.getInstance().getStorageManager()
                    .appendChunkEntry(new BinaryStorageManager.ChunkEntryRecord(
                        player.getUUID().toString(),
                        player.getName().getString(),
                        world,
                        chunkPos.x,
                        chunkPos.z,
                        System.currentTimeMillis()
                    ));
            } catch (Exception e) {
                // A failed append is only logged; the caller never sees it.
                Nightcore.LOGGER.error("Failed to log chunk entry", e);
            }
        });
    }
}
