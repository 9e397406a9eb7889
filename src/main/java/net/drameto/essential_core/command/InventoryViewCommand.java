/*
 * Opens chest-style views of a player's main inventory or ender chest for the command's sender. An
 * online target is read at once by copying its item stacks by slot index. For an offline target,
 * the UUID is looked up by name and the data is loaded in a queued task, after which the view is
 * opened on the server thread. Offline inventories come from stored inventory data first and then
 * from a log read by name. Offline ender chests are parsed from the world's player data file.
 */
package net.drameto.essential_core.command;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.drameto.essential_core.Essentialcore;
import net.drameto.essential_core.data.InventoryManager;
import net.drameto.essential_core.pause.PauseManager;

/**
 * Opens read-only chest menus over copied contents. Nothing in the menu is written back to the
 * target's inventory or to stored data.
 */
public class InventoryViewCommand {

    /**
     * Returns 1 once a view is opened or an offline load is queued, so a 1 does not mean an
     * inventory was found; not-found and load errors arrive later as chat messages.
     */
    public static int openInventory(CommandSourceStack source, String targetName) {
        if (PauseManager.isPaused()) {
            source.sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return 0;
        }

        if (!(source.getEntity() instanceof ServerPlayer inspector)) {
            source.sendFailure(Component.literal("§cThis command can only be used by players!"));
            return 0;
        }

        ServerLevel level = inspector.level();
        // An online player with that name (matched ignoring case) is read live. Otherwise the
        // command falls back to stored data.
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(targetName);

        if (target != null) {
            // The view has 54 slots (six rows), and copyPlayerInventory fills only as many indices
            // as both containers share.
            SimpleContainer container = new SimpleContainer(54);
            copyPlayerInventory(target, container);
            openViewerMenu(inspector, container, Component.literal("Inventory: " + target.getName().getString()), 6);
            return 1;
        }

        inspector.sendSystemMessage(Component.literal("§e\u00e2\u0152\u203a Loading offline inventory for: §6" + targetName + "§e..."));
        Essentialcore.getInstance().getQueueManager().addTask(() -> {
            try {
                // Offline lookups need a name already known to the data store; an unknown name
                // stops here with a not-found message.
                String playerUuid = findKnownPlayerUuid(targetName);
                if (playerUuid == null) {
                    level.getServer().execute(() -> inspector.sendSystemMessage(Component.literal("§cPlayer not found: " + targetName)));
                    return;
                }

                // Stored inventory data is preferred; the log is read only when no data is
                // returned for the UUID.
                byte[] data = InventoryManager.getLatestInventoryData(playerUuid);
                SimpleContainer container;
                if (data != null) {
                    container = new SimpleContainer(54);
                    InventoryManager.fillContainerFromInventoryData(container, data, inspector.registryAccess());
                } else {
                    // The log fallback is looked up by the typed name, not by the UUID, and a null
                    // result means neither source had anything.
                    container = InventoryManager.loadLatestInventoryFromLog(targetName, inspector.registryAccess());
                    if (container == null) {
                        level.getServer().execute(() -> inspector.sendSystemMessage(Component.literal("§cNo inventory backups found for: " + targetName)));
                        return;
                    }
                }

                SimpleContainer finalContainer = container;
                level.getServer().execute(() -> {
                    // The extra line tells the inspector the view came from the log rather than
                    // from stored inventory data.
                    if (data == null) {
                        inspector.sendSystemMessage(Component.literal("§eLoaded inventory from log for: §6" + targetName));
                    }
                    openViewerMenu(inspector, finalContainer, Component.literal("Inventory: " + targetName), 6);
                });
            } catch (Exception e) {
                Essentialcore.LOGGER.error("Failed to load offline inventory", e);
                // The exception message is shown to the inspector as is, and the full stack trace
                // goes to the log.
                level.getServer().execute(() -> inspector.sendSystemMessage(Component.literal("§cFailed to load offline inventory: " + e.getMessage())));
            }
        });

        return 1;
    }

    public static int openEnderChest(CommandSourceStack source, String targetName) {
        if (PauseManager.isPaused()) {
            source.sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return 0;
        }

        if (!(source.getEntity() instanceof ServerPlayer inspector)) {
            source.sendFailure(Component.literal("§cThis command can only be used by players!"));
            return 0;
        }

        ServerLevel level = inspector.level();
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(targetName);

        if (target != null) {
            // The online ender chest is copied into a fresh 27-slot container, slot by slot, using
            // stack copies.
            SimpleContainer container = new SimpleContainer(27);
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = target.getEnderChestInventory().getItem(i);
                // Empty slots are skipped because a new container already starts empty.
                if (!stack.isEmpty()) {
                    container.setItem(i, stack.copy());
                }
            }
            openViewerMenu(inspector, container, Component.literal("Ender Chest: " + target.getName().getString()), 3);
            return 1;
        }

        inspector.sendSystemMessage(Component.literal("§e\u00e2\u0152\u203a Loading offline ender chest for: §6" + targetName + "§e..."));
        Essentialcore.getInstance().getQueueManager().addTask(() -> {
            try {
                String playerUuid = findKnownPlayerUuid(targetName);
                if (playerUuid == null) {
                    level.getServer().execute(() -> inspector.sendSystemMessage(Component.literal("§cPlayer not found: " + targetName)));
                    return;
                }

                // UUID.fromString throws on a malformed stored id, and that exception is caught
                // below like any other load failure.
                SimpleContainer container = loadOfflineEnderChest(source.getServer(), UUID.fromString(playerUuid), inspector.registryAccess());
                // Null here means the target has no player data file; a file without ender items
                // still opens as an empty view.
                if (container == null) {
                    level.getServer().execute(() -> inspector.sendSystemMessage(Component.literal("§cNo ender chest data found for: " + targetName)));
                    return;
                }

                level.getServer().execute(() -> openViewerMenu(inspector, container, Component.literal("Ender Chest: " + targetName), 3));
            } catch (Exception e) {
                Essentialcore.LOGGER.error("Failed to load offline ender chest", e);
                level.getServer().execute(() -> inspector.sendSystemMessage(Component.literal("§cFailed to load offline ender chest: " + e.getMessage())));
            }
        });

        return 1;
    }

    /**
     * rows == 3 gives a three-row menu and any other value gives six rows. The container must hold
     * at least 27 or 54 slots to match. Clicks are ignored, so no copied stack leaves the view and
     * nothing is put into it.
     */
    private static void openViewerMenu(ServerPlayer viewer, SimpleContainer container, Component title, int rows) {
        viewer.openMenu(new SimpleMenuProvider(
            (id, inv, player) -> new ChestMenu(rows == 3 ? MenuType.GENERIC_9x3 : MenuType.GENERIC_9x6, id, inv, container, rows == 3 ? 3 : 6) {
                @Override
                public void clicked(int slotId, int button, ClickType clickType, Player clicker) {
                }
            },
            title
        ));
    }

    /**
     * Copies by matching index up to the smaller of the two sizes, so slot i of the target appears
     * at slot i of the view; if the inventory had more than 54 slots, the extra slots would not be
     * shown.
     */
    private static void copyPlayerInventory(ServerPlayer target, SimpleContainer container) {
        for (int i = 0; i < target.getInventory().getContainerSize() && i < container.getContainerSize(); i++) {
            ItemStack stack = target.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                container.setItem(i, stack.copy());
            }
        }
    }

    /**
     * Returns null while the data store is not available, which callers report as player not
     * found.
     */
    private static String findKnownPlayerUuid(String playerName) {
        if (Essentialcore.getInstance().getDataStore() == null) {
            return null;
        }
        return Essentialcore.getInstance().getDataStore().findPlayerUuidByName(playerName);
    }

    /**
     * Reads the server's own save file for the player, <world>/playerdata/<uuid>.dat, as
     * gzip-compressed NBT with no size limit. It returns null only when the file is absent, and
     * any read or parse failure is thrown to the caller.
     */
    private static SimpleContainer loadOfflineEnderChest(MinecraftServer server, UUID playerId, RegistryAccess registryAccess) throws Exception {
        Path playerDataDir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        Path dataFile = playerDataDir.resolve(playerId.toString() + ".dat");
        if (!Files.exists(dataFile)) {
            return null;
        }

        try (InputStream input = Files.newInputStream(dataFile)) {
            CompoundTag tag = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
            // Registry-aware ops are needed so item ids and components in the tags resolve against
            // the live registries.
            RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registryAccess);
            // A missing EnderItems list yields an empty list, so the result is an empty 27-slot
            // container rather than null.
            ListTag enderItems = tag.getListOrEmpty("EnderItems");
            SimpleContainer container = new SimpleContainer(27);
            for (int i = 0; i < enderItems.size(); i++) {
                CompoundTag itemTag = enderItems.getCompoundOrEmpty(i);
                // Masking with 255 turns the signed byte into 0 to 255; a missing Slot defaults to
                // -1, which becomes 255 and fails the size check below, so the entry is skipped.
                int slot = itemTag.getByteOr("Slot", (byte) -1) & 255;
                if (slot >= 0 && slot < container.getContainerSize()) {
                    // An entry that fails to parse becomes an empty stack and is skipped, so one
                    // bad item does not abort the whole load.
                    ItemStack stack = ItemStack.OPTIONAL_CODEC.parse(ops, itemTag).result().orElse(ItemStack.EMPTY);
                    if (!stack.isEmpty()) {
                        container.setItem(slot, stack);
                    }
                }
            }
            return container;
        }
    }
}
