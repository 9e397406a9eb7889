// Stand-in for Minecraft's Block: a block type (its id comes from BuiltInRegistries.BLOCK) with one default state.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);

    public BlockState defaultBlockState() { return defaultState; }

    /** The English name made from the id: minecraft:oak_planks gives "Oak Planks". */
    public MutableComponent getName() {
        StringBuilder name = new StringBuilder();
        for (String word : BuiltInRegistries.BLOCK.getKey(this).getPath().split("_")) {
            if (word.isEmpty()) continue;
            name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
