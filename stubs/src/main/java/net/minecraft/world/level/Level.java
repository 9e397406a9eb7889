// Stand-in for Minecraft's Level: one dimension's blocks, kept in a thread-safe map (air where nothing is set).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.of("minecraft:overworld");
    public static final ResourceKey<Level> NETHER = ResourceKey.of("minecraft:the_nether");
    public static final ResourceKey<Level> END = ResourceKey.of("minecraft:the_end");

    private record Pos(int x, int y, int z) {}

    private final ResourceKey<Level> dimension;
    private final Map<Pos, BlockState> blocks = new ConcurrentHashMap<>();

    public Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(new Pos(pos.getX(), pos.getY(), pos.getZ()));
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Sets a block (air removes it); false outside the build height. The flags are ignored. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) {
            return false;
        }
        Pos key = new Pos(pos.getX(), pos.getY(), pos.getZ());
        if (state == null || state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public int getMinBuildHeight() {
        return -64;
    }

    /** Exclusive. */
    public int getMaxBuildHeight() {
        return 320;
    }

    public int getMinY() {
        return -64;
    }

    /** Inclusive. */
    public int getMaxY() {
        return 319;
    }

    /** Stand-in extra: the positions of every non-air block (a snapshot). */
    public List<BlockPos> getSetBlocks() {
        List<BlockPos> list = new ArrayList<>();
        for (Pos p : blocks.keySet()) {
            list.add(new BlockPos(p.x(), p.y(), p.z()));
        }
        return list;
    }

    /** Stand-in extra: does the chunk hold any non-air block. */
    protected boolean hasBlocksInChunk(int chunkX, int chunkZ) {
        for (Pos p : blocks.keySet()) {
            if (p.x() >> 4 == chunkX && p.z() >> 4 == chunkZ) {
                return true;
            }
        }
        return false;
    }
}
