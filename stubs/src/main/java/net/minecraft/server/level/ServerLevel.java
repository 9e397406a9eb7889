// Stand-in for Minecraft's ServerLevel: a dimension of the running server.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Loaded: within 2 chunks of an online player in this level, or holding a block that was set. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ChunkPos pos = player.chunkPosition();
            if (player.level() == this && Math.abs(pos.x - chunkX) <= 2 && Math.abs(pos.z - chunkZ) <= 2) {
                return true;
            }
        }
        return hasBlocksInChunk(chunkX, chunkZ);
    }
}
