// Stand-in for Minecraft's BuiltInRegistries: fixed BLOCK and ITEM registries of a few vanilla ids (air is the default).
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    /**
     * Only the ids registered below exist, so any other vanilla id resolves to the air default
     * here, where Minecraft would find its own entry.
     */
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>("minecraft:air");
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>("minecraft:air");

    private static final String[] BLOCKS = {"cobblestone", "dirt", "grass_block", "sand", "gravel", "oak_log",
            "oak_planks", "glass", "obsidian", "torch", "crafting_table", "chest", "furnace", "dispenser", "hopper",
            "shulker_box", "ender_chest", "tnt", "redstone_block", "diamond_block"};
    private static final String[] ITEMS = {"stick", "coal", "iron_ingot", "diamond", "apple", "bread", "cooked_beef", "arrow"};
    private static final String[] ITEMS_16 = {"ender_pearl", "snowball", "egg"};
    private static final String[] ITEMS_1 = {"bow", "iron_sword", "iron_pickaxe", "iron_axe", "iron_shovel", "diamond_sword",
            "diamond_pickaxe", "iron_helmet", "iron_chestplate", "iron_leggings", "iron_boots", "diamond_chestplate"};

    static {
        BLOCK.register("air", Blocks.AIR);
        BLOCK.register("stone", Blocks.STONE);
        for (String id : BLOCKS) BLOCK.register(id, new Block());
        for (String id : BLOCK.ids()) ITEM.register(id, new Item(64));
        for (String id : ITEMS) ITEM.register(id, new Item(64));
        for (String id : ITEMS_16) ITEM.register(id, new Item(16));
        for (String id : ITEMS_1) ITEM.register(id, new Item(1));
    }

    private BuiltInRegistries() {}
}
