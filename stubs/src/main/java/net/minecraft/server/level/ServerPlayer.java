// Stand-in for Minecraft's ServerPlayer: an online player; messages and menus are printed on the console.
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private volatile int permissionLevel;
    private volatile GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ServerLevel serverLevel() {
        return level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public void sendSystemMessage(Component message) {
        Main.print("[" + getGameProfile().getName() + "] " + Main.render(message));
    }

    /** Opens the menu (closing another open one first), prints it and posts PlayerContainerEvent.Open. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        AbstractContainerMenu menu = provider.createMenu(nextContainerId(), getInventory(), this);
        Main.print("[" + getGameProfile().getName() + "] menu \"" + Main.render(provider.getDisplayName()) + "\"");
        for (int i = 0; i < menu.getContainerSlotCount(); i++) {
            ItemStack stack = menu.getSlot(i).getItem();
            if (!stack.isEmpty()) {
                Main.print("  slot " + i + ": " + stack.getCount() + "x " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
        }
        openContainer(menu);
        return OptionalInt.of(menu.containerId);
    }

    /** Stand-in extra: the id for the next menu this player opens (1 to 100, cycling). */
    public int nextContainerId() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /** Stand-in extra: makes the menu the open one and posts PlayerContainerEvent.Open. */
    public void openContainer(AbstractContainerMenu menu) {
        containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
    }

    /** Posts PlayerContainerEvent.Close with the open menu and goes back to the inventory menu. */
    public void closeContainer() {
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, containerMenu));
        containerMenu = inventoryMenu;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, false);
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** Stand-in extra: the op level, 0 (player) to 4 (owner). */
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    /** Moves the player to a level and position. */
    public void teleportTo(ServerLevel level, double x, double y, double z) {
        setLevel(level);
        setPos(x, y, z);
    }
}
