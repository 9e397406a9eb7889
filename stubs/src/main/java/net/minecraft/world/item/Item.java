// Stand-in for Minecraft's Item: an item type (its id comes from BuiltInRegistries.ITEM) with a stack size.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Item {
    private final int maxStackSize;

    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    /** "item.minecraft.stone". */
    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
        return "item." + key.getNamespace() + "." + key.getPath();
    }

    /** The English name made from the id: minecraft:ender_pearl gives "Ender Pearl". */
    public Component getDescription() {
        StringBuilder name = new StringBuilder();
        for (String word : BuiltInRegistries.ITEM.getKey(this).getPath().split("_")) {
            if (word.isEmpty()) continue;
            name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }
}
