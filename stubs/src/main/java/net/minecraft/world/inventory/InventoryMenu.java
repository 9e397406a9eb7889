// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen, open when no other menu is.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0, inventory, inventory.getContainerSize(), null);
    }
}
