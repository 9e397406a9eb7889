// Stand-in for Minecraft's Inventory: 36 main slots (0-8 hotbar), 4 armour slots (36-39), 1 offhand (40).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public class Inventory extends SimpleContainer {
    public static final int INVENTORY_SIZE = 36;
    public final Player player;

    public Inventory(Player player) {
        super(INVENTORY_SIZE + 4 + 1);
        this.player = player;
    }
}
