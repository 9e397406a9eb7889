// Stand-in for Minecraft's Blocks: the named block constants the stand-in needs; the rest are in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();
    public static final Block STONE = new Block();

    private Blocks() {}
}
