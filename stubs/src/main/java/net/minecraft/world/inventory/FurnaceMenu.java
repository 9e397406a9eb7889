// Stand-in for Minecraft's FurnaceMenu: the furnace menu (input, fuel, result), 3 container slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class FurnaceMenu extends AbstractContainerMenu {
    public FurnaceMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(3));
    }

    public FurnaceMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId, container, 3, playerInventory);
    }
}
