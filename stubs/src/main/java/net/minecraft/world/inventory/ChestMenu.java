// Stand-in for Minecraft's ChestMenu: 3 or 6 rows of 9 slots over a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(int containerId, Inventory playerInventory, Container container, int rows) {
        super(containerId, container, rows * 9, playerInventory);
        this.container = container;
    }

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        // Ignores the menu type here; Minecraft keeps it and checks the container has rows*9
        // slots.
        this(containerId, playerInventory, container, rows);
    }

    public static ChestMenu threeRows(int containerId, Inventory playerInventory, Container container) {
        return new ChestMenu(containerId, playerInventory, container, 3);
    }

    public static ChestMenu sixRows(int containerId, Inventory playerInventory, Container container) {
        return new ChestMenu(containerId, playerInventory, container, 6);
    }

    public Container getContainer() {
        return container;
    }
}
