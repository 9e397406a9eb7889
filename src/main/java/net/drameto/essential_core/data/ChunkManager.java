/*
 * Takes and restores block snapshots of one chunk column. saveChunk puts saveChunkSync on the
 * queue. saveChunkSync reads every position of the chunk, keeps non-air blocks whose id is not
 * filtered, and passes the compressed NBT to the store together with the backup cap.
 * getChunkBackups numbers the stored backup times newest first. restoreChunk takes one of those
 * numbers, decodes the backup into a position-indexed array off the server thread, then changes
 * blocks on the server thread while the caller waits.
 */
package net.drameto.essential_core.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.drameto.essential_core.Config;
import net.drameto.essential_core.Essentialcore;
import net.drameto.essential_core.storage.FlatFileStore;

/**
 * Chunk backups: the chunk's non-air blocks over the full height as compressed NBT
 * ({Blocks: [{x, y, z, id}]}, world coordinates), kept in the data store.
 */
public class ChunkManager {
    /**
     * One listing entry: backupNumber is its place in the newest-first list and timestamp is the
     * millisecond time the store took from the backup's file name.
     */
    public static class ChunkBackup {
        public final int backupNumber;
        public final long timestamp;

        public ChunkBackup(int backupNumber, long timestamp) {
            this.backupNumber = backupNumber;
            this.timestamp = timestamp;
        }
    }

    /**
     * Called on the server thread; the reading and writing run on the queue.
     */
    public static void saveChunk(ServerLevel level, ChunkPos pos) {
        Essentialcore.getInstance().getQueueManager().addTask(() -> saveChunkSync(level, pos));
    }

    /**
     * Blocks whose id is in the blocks filter are left out. At most maxChunkBackups are kept.
     */
    public static void saveChunkSync(ServerLevel level, ChunkPos pos) {
        // With no store the save is dropped silently; nothing is logged.
        FlatFileStore store = Essentialcore.getInstance().getDataStore();
        if (store == null) {
            return;
        }
        try {
            // The config list is copied once per save into a set, so each of the many per-block
            // checks is a hash lookup.
            Set<String> filter = new HashSet<>(Config.BLOCKS_FILTER.get());
            ListTag blocks = new ListTag();
            for (int dx = 0; dx < 16; dx++) {
                for (int dz = 0; dz < 16; dz++) {
                    // getMaxY is inclusive. For example, minY -64 and maxY 319 give 384 layers, so
                    // 16 * 16 * 384 = 98,304 block reads per save.
                    for (int y = level.getMinY(); y <= level.getMaxY(); y++) {
                        // pos.x() * 16 is the chunk's lowest block x, so chunk x -2 covers block x
                        // -32 to -17.
                        BlockPos blockPos = new BlockPos(pos.x() * 16 + dx, y, pos.z() * 16 + dz);
                        BlockState state = level.getBlockState(blockPos);
                        if (state.isAir()) {
                            continue;
                        }
                        // The id is in "namespace:path" form, the same form the filter and
                        // restoreChunk compare against.
                        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
                        if (filter.contains(id)) {
                            continue;
                        }
                        // Only the block id is kept, not its state properties, so a restore places
                        // each block's default state.
                        CompoundTag block = new CompoundTag();
                        block.putInt("x", blockPos.getX());
                        block.putInt("y", y);
                        block.putInt("z", blockPos.getZ());
                        block.putString("id", id);
                        blocks.add(block);
                    }
                }
            }
            CompoundTag tag = new CompoundTag();
            tag.put("Blocks", blocks);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NbtIo.writeCompressed(tag, out);

            // The dimension id keys the store folder; FlatFileStore replaces unsafe characters in
            // it.
            String world = level.dimension().identifier().toString();
            store.saveChunkBackup(world, pos.x(), pos.z(), out.toByteArray(), Config.MAX_CHUNK_BACKUPS.get());
        } catch (Exception e) {
            // A failure while reading blocks or compressing is logged here and no backup is
            // written; write errors inside the store are logged by the store itself.
            Essentialcore.LOGGER.error("Failed to save chunk [{}, {}]", pos.x(), pos.z(), e);
        }
    }

    /**
     * The newest 5 backups.
     */
    public static List<ChunkBackup> getChunkBackups(String world, int chunkX, int chunkZ) {
        return getChunkBackups(world, chunkX, chunkZ, 5);
    }

    /**
     * Newest first, numbered from 1.
     */
    public static List<ChunkBackup> getChunkBackups(String world, int chunkX, int chunkZ, int limit) {
        List<ChunkBackup> backups = new ArrayList<>();
        FlatFileStore store = Essentialcore.getInstance().getDataStore();
        if (store == null) {
            return backups;
        }
        // Numbers follow the store's newest-first order, so 1 is the newest. A save made after
        // this listing shifts every number up by one.
        for (long timestamp : store.getChunkBackupTimes(world, chunkX, chunkZ, limit)) {
            backups.add(new ChunkBackup(backups.size() + 1, timestamp));
        }
        return backups;
    }

    /**
     * Called from queue workers. The backup is read here; the blocks are set on the server thread,
     * and this waits for that. Positions without a backed-up block become air, unless a filtered
     * block stands there now. False when the backup is missing or unreadable.
     */
    public static boolean restoreChunk(ServerLevel level, int chunkX, int chunkZ, int backupNumber) {
        FlatFileStore store = Essentialcore.getInstance().getDataStore();
        if (store == null) {
            return false;
        }
        String world = level.dimension().identifier().toString();
        // The store resolves backupNumber against its current newest-first file list, the same
        // order getChunkBackups numbered.
        byte[] data = store.getChunkBackupData(world, chunkX, chunkZ, backupNumber);
        if (data == null) {
            return false;
        }

        // The backed-up states by position within the chunk column: ((dx * 16 + dz) * height + y - minY).
        int minY = level.getMinY();
        int height = level.getMaxY() - minY + 1;
        // Entries left null mean that no block was backed up there. For example, dx 1, dz 2 and y
        // minY + 5 with height 384 map to index (16 + 2) * 384 + 5 = 6917.
        BlockState[] saved = new BlockState[16 * 16 * height];
        try {
            // unlimitedHeap puts no size cap on decoding the backup.
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.unlimitedHeap());
            ListTag blocks = tag.getListOrEmpty("Blocks");
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag block = blocks.getCompoundOrEmpty(i);
                // Entries whose id does not parse are skipped, so their position counts as having
                // no backed-up block.
                Identifier id = Identifier.tryParse(block.getStringOr("id", ""));
                if (id == null) {
                    continue;
                }
                // Stored coordinates are world coordinates, so they are made relative to this
                // chunk. Entries outside the column or outside the level's current height range
                // are dropped by the bounds check.
                int dx = block.getIntOr("x", 0) - chunkX * 16;
                int dz = block.getIntOr("z", 0) - chunkZ * 16;
                int dy = block.getIntOr("y", 0) - minY;
                if (dx >= 0 && dx < 16 && dz >= 0 && dz < 16 && dy >= 0 && dy < height) {
                    // If two entries share a position, the later one wins.
                    saved[(dx * 16 + dz) * height + dy] = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
                }
            }
        } catch (Exception e) {
            Essentialcore.LOGGER.error("Failed to read chunk backup #{} of [{}, {}]", backupNumber, chunkX, chunkZ, e);
            return false;
        }

        // The filter is read now, at restore time, so a filter changed since the backup applies to
        // the blocks standing today.
        Set<String> filter = new HashSet<>(Config.BLOCKS_FILTER.get());
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // All block changes are made inside this task on the server thread. The worker thread only
        // reads the backup and then waits on done.
        level.getServer().execute(() -> {
            try {
                BlockState air = Blocks.AIR.defaultBlockState();
                for (int dx = 0; dx < 16; dx++) {
                    for (int dz = 0; dz < 16; dz++) {
                        for (int dy = 0; dy < height; dy++) {
                            BlockPos pos = new BlockPos(chunkX * 16 + dx, minY + dy, chunkZ * 16 + dz);
                            BlockState target = saved[(dx * 16 + dz) * height + dy];
                            BlockState current = level.getBlockState(pos);
                            if (target != null) {
                                // Blocks are compared, not states, so a block of the right type
                                // with different properties is left as it is.
                                if (current.getBlock() != target.getBlock()) {
                                    // Flag 3 notifies neighbours and sends the change to clients.
                                    level.setBlock(pos, target, 3);
                                }
                            } else if (!current.isAir()
                                    && !filter.contains(BuiltInRegistries.BLOCK.getKey(current.getBlock()).toString())) {
                                level.setBlock(pos, air, 3);
                            }
                        }
                    }
                }
                done.complete(true);
            } catch (Exception e) {
                // Failing the future makes done.get throw, which the worker logs before returning
                // false.
                done.completeExceptionally(e);
            }
        });

        try {
            // The worker blocks here until the server thread has run the whole pass. An exception
            // from that pass arrives wrapped in an exception and becomes false.
            return done.get();
        } catch (Exception e) {
            Essentialcore.LOGGER.error("Failed to restore chunk [{}, {}]", chunkX, chunkZ, e);
            return false;
        }
    }
}
