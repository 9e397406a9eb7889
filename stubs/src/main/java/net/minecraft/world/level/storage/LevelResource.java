// Stand-in for Minecraft's LevelResource: a folder inside the world directory.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
