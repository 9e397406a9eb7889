// Stand-in for Minecraft's AbstractContainerMenu: the container's slots first, then the player's 36 inventory slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final int containerSlots;

    /** Adds slots 0..size-1 of the container, then (if playerInventory is given) its 36 main slots. */
    protected AbstractContainerMenu(int containerId, Container container, int size, Inventory playerInventory) {
        this.containerId = containerId;
        for (int i = 0; i < size; i++) {
            slots.add(new Slot(container, i));
        }
        containerSlots = size;
        if (playerInventory != null) {
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                slots.add(new Slot(playerInventory, i));
            }
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /** Stand-in extra: how many of the first slots belong to the container rather than the player. */
    public int getContainerSlotCount() {
        return containerSlots;
    }

    /** A shift-click (the only click the stand-in knows): the stack moves to the first empty slot of the other part. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        ItemStack stack = getSlot(slotId).getItem();
        boolean fromContainer = slotId < containerSlots;
        for (int i = fromContainer ? containerSlots : 0; i < (fromContainer ? slots.size() : containerSlots) && !stack.isEmpty(); i++) {
            if (getSlot(i).getItem().isEmpty()) {
                getSlot(i).set(stack);
                getSlot(slotId).set(ItemStack.EMPTY);
                return;
            }
        }
    }

    public void broadcastChanges() {
        // Nothing to send: the stand-in has no clients.
    }
}
