// Stand-in for Minecraft's DispenserMenu: the dispenser or dropper menu, 9 container slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class DispenserMenu extends AbstractContainerMenu {
    public DispenserMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(9));
    }

    public DispenserMenu(int containerId, Inventory playerInventory, Container container) {
        // Unlike Minecraft, skips checking the container holds 9 slots.
        super(containerId, container, 9, playerInventory);
    }
}
