// Stand-in for Minecraft's ShulkerBoxMenu: the shulker box menu, 27 container slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(27));
    }

    public ShulkerBoxMenu(int containerId, Inventory playerInventory, Container container) {
        // Unlike Minecraft, skips checking the container holds 27 slots.
        super(containerId, container, 27, playerInventory);
    }
}
