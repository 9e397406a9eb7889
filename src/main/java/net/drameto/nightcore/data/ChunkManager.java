package net.drameto.nightcore.data;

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
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.storage.BinaryStorageManager;

/**
 * Chunk backups: the block ids of a whole chunk column as compressed NBT, a "Blocks" list of
 * {x, y, z, id} entries in world coordinates. Block states beyond the block id are not kept.
 */
public class ChunkManager {

    /**
     * Reads the blocks on the calling thread and hands the write to the storage queue, so the
     * backup lands on disk a little after this returns. Air and ids in BLOCKS_FILTER are left out.
     */
    public static void saveChunk(ServerLevel level, ChunkPos chunkPos) {
        try {
            BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
            if (storage == null) return;

            Set<String> filter = new HashSet<>(Config.BLOCKS_FILTER.get());
            ListTag blocks = new ListTag();
            int minX = chunkPos.x * 16;
            int minZ = chunkPos.z * 16;
            for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                for (int z = minZ; z < minZ + 16; z++) {
                    for (int x = minX; x < minX + 16; x++) {
                        BlockState state = level.getBlockState(new BlockPos(x, y, z));
                        if (state.isAir()) continue;
                        String id = blockId(state);
                        if (filter.contains(id)) continue;
                        CompoundTag blockTag = new CompoundTag();
                        blockTag.putInt("x", x);
                        blockTag.putInt("y", y);
                        blockTag.putInt("z", z);
                        blockTag.putString("id", id);
                        blocks.add(blockTag);
                    }
                }
            }
            CompoundTag tag = new CompoundTag();
            tag.put("Blocks", blocks);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            NbtIo.writeCompressed(tag, baos);
            storage.saveChunkBackup(worldId(level), chunkPos.x, chunkPos.z, baos.toByteArray(),
                Config.MAX_CHUNK_BACKUPS.get());
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to save chunk [{}, {}]", chunkPos.x, chunkPos.z, e);
        }
    }

    /**
     * Every kept backup, newest first, numbered 1, 2, ... as loadChunkData counts them. Empty,
     * never null, when no storage manager exists.
     */
    public static List<ChunkBackup> getChunkBackups(String world, int chunkX, int chunkZ) {
        List<ChunkBackup> backups = new ArrayList<>();
        BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
        if (storage == null) return backups;

        for (BinaryStorageManager.ChunkBackupInfo info : storage.listChunkBackups(world, chunkX, chunkZ, 0)) {
            backups.add(new ChunkBackup(info.backupNumber(), info.timestamp()));
        }
        return backups;
    }

    /**
     * Puts the chunk back as the backup holds it: every backed-up block is set (a block of the
     * same kind standing there now is left as it is), and every other non-air position becomes
     * air, except where a block in BLOCKS_FILTER stands now, since those are never backed up.
     * The blocks are set on the server thread and this waits for it, so it must be called from
     * another thread (the callers are queue workers). Returns false when storage is missing, the
     * backup is not found or unreadable, or setting the blocks failed.
     */
    public static boolean restoreChunk(ServerLevel level, int chunkX, int chunkZ, int backupNumber) {
        try {
            BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
            if (storage == null) return false;

            byte[] data = storage.loadChunkData(worldId(level), chunkX, chunkZ, backupNumber);
            if (data == null) return false;
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.unlimitedHeap());

            // The backed-up blocks by position, indexed (y, z, x) within the chunk column; null
            // where the backup has no block.
            int minX = chunkX * 16;
            int minZ = chunkZ * 16;
            int minY = level.getMinBuildHeight();
            int height = level.getMaxBuildHeight() - minY;
            BlockState[] states = new BlockState[height * 256];
            ListTag blocks = tag.getList("Blocks", Tag.TAG_COMPOUND);
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag blockTag = blocks.getCompound(i);
                int x = blockTag.getInt("x") - minX;
                int y = blockTag.getInt("y") - minY;
                int z = blockTag.getInt("z") - minZ;
                ResourceLocation id = ResourceLocation.tryParse(blockTag.getString("id"));
                if (id == null || x < 0 || x >= 16 || z < 0 || z >= 16 || y < 0 || y >= height) continue;
                states[(y * 16 + z) * 16 + x] = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
            }

            Set<String> filter = new HashSet<>(Config.BLOCKS_FILTER.get());
            CompletableFuture<Void> done = new CompletableFuture<>();
            level.getServer().execute(() -> {
                try {
                    BlockState air = Blocks.AIR.defaultBlockState();
                    for (int y = 0; y < height; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                BlockPos pos = new BlockPos(minX + x, minY + y, minZ + z);
                                BlockState current = level.getBlockState(pos);
                                BlockState target = states[(y * 16 + z) * 16 + x];
                                if (target == null) {
                                    if (!current.isAir() && !filter.contains(blockId(current))) {
                                        level.setBlock(pos, air, 3);
                                    }
                                } else if (current.getBlock() != target.getBlock()) {
                                    level.setBlock(pos, target, 3);
                                }
                            }
                        }
                    }
                    done.complete(null);
                } catch (Exception e) {
                    done.completeExceptionally(e);
                }
            });
            // get() rather than join(), so a worker interrupted at shutdown stops waiting.
            done.get();

            Nightcore.LOGGER.info("Restored chunk [{}, {}] from backup {}", chunkX, chunkZ, backupNumber);
            return true;
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to restore chunk [{}, {}]", chunkX, chunkZ, e);
            return false;
        }
    }

    private static String worldId(ServerLevel level) {
        return level.dimension().location().toString();
    }

    private static String blockId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * backupNumber is 1-based with 1 being the newest, and it is the value restoreChunk accepts.
     */
    public static class ChunkBackup {
        public final int backupNumber;
        public final long timestamp;

        public ChunkBackup(int backupNumber, long timestamp) {
            this.backupNumber = backupNumber;
            this.timestamp = timestamp;
        }
    }
}
