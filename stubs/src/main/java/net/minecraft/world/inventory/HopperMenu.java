// Stand-in for Minecraft's HopperMenu: the hopper menu, 5 container slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class HopperMenu extends AbstractContainerMenu {
    public HopperMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(5));
    }

    public HopperMenu(int containerId, Inventory playerInventory, Container container) {
        // Unlike Minecraft, skips checking the container holds 5 slots.
        super(containerId, container, 5, playerInventory);
    }
}
