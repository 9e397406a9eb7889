/*
 * Opens read-only chest views of another player's main inventory or ender chest for the command's
 * sender. An online target's stacks are copied into a fresh container on the spot; for an offline
 * target a task on the plugin's queue resolves the name through the server's profile cache, loads
 * saved data, and passes the container back to the server thread to open the menu. Offline
 * inventories come from InventoryManager, first its latest stored data and otherwise its log,
 * while ender chests are read from the world's player data file. Both views go through one menu
 * builder whose click handler does nothing.
 */
package net.drameto.nightcore.command;

import com.mojang.authlib.GameProfile;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.data.InventoryManager;

public class InventoryViewCommand {

    public static int openInventory(CommandSourceStack source, String targetName) {
        if (source.getEntity() instanceof ServerPlayer inspector) {
            // Lookup is by online name; a null result is treated as offline, and names that match
            // no known profile later get 'Player not found'.
            ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(targetName);
            
            if (target != null) {
                // Player online - open a copy of the live inventory
                SimpleContainer container = new SimpleContainer(54);
                // Copies stacks, so the view is a snapshot: later changes to the target's
                // inventory do not show, and nothing done in the view reaches the target.
                copyPlayerInventory(target, container);
                openViewerMenu(inspector, container, Component.literal("Inventory: " + target.getName().getString()), 6);
                return 1;
            } else {
                // The command returns 1 right after queuing, before the load has succeeded;
                // results and errors arrive later as chat messages.
                inspector.sendSystemMessage(Component.literal("§e⌛ Loading offline inventory for: §6" + targetName + "§e..."));

                Nightcore.getInstance().getQueueManager().addTask(() -> {
                    try {
                        MinecraftServer server = inspector.server;
                        // Resolves the typed name to a profile through the server's profile cache,
                        // which can also supply players who are offline.
                        Optional<GameProfile> profile = server.getProfileCache().get(targetName);
                        if (profile.isEmpty()) {
                            inspector.server.execute(() ->
                                inspector.sendSystemMessage(Component.literal("§cPlayer not found: " + targetName)));
                            return;
                        }

                        UUID playerId = profile.get().getId();

                        // Stored data is preferred; the log is consulted only when no data exists
                        // for this UUID.
                        byte[] data = InventoryManager.getLatestInventoryData(playerId.toString());
                        SimpleContainer container;

                        if (data != null) {
                            container = new SimpleContainer(54);
                            InventoryManager.fillContainerFromInventoryData(container, data, inspector.registryAccess());
                        } else {
                            // The log is searched by the profile's name, not by the typed name or
                            // the UUID.
                            container = InventoryManager.loadLatestInventoryFromLog(
                                profile.get().getName(), inspector.registryAccess());

                            if (container == null) {
                                inspector.server.execute(() ->
                                    inspector.sendSystemMessage(Component.literal("§cNo inventory backups found for: " + targetName)));
                                return;
                            }
                        }

                        // container is assigned in two branches, so it is not effectively final;
                        // this copy lets the lambda capture it.
                        SimpleContainer finalContainer = container;
                        inspector.server.execute(() -> {
                            // data is null here only when the log fallback succeeded, so the extra
                            // notice marks a view built from the log.
                            if (data == null) {
                                inspector.sendSystemMessage(Component.literal("§eLoaded inventory from log for: §6" + targetName));
                            }

                            openViewerMenu(inspector, finalContainer,
                                Component.literal("Inventory: " + targetName), 6);
                        });

                    } catch (Exception e) {
                        Nightcore.LOGGER.error("Failed to load offline inventory", e);
                        // The exception's message is shown to the inspector as well as logged.
                        inspector.server.execute(() ->
                            inspector.sendSystemMessage(Component.literal("§cFailed to load offline inventory: " + e.getMessage())));
                    }
                });

                return 1;
            }
        }

        source.sendFailure(Component.literal("§cThis command can only be used by players!"));
        return 0;
    }

    public static int openEnderChest(CommandSourceStack source, String targetName) {
        if (source.getEntity() instanceof ServerPlayer inspector) {
            ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(targetName);
            
            if (target != null) {
                // 27 slots match the three-row view; the loop walks these 27 indexes of the live
                // ender chest, copying each non-empty stack.
                SimpleContainer container = new SimpleContainer(27);
                for (int i = 0; i < container.getContainerSize(); i++) {
                    ItemStack stack = target.getEnderChestInventory().getItem(i);
                    if (!stack.isEmpty()) {
                        container.setItem(i, stack.copy());
                    }
                }
                openViewerMenu(inspector, container, Component.literal("Ender Chest: " + target.getName().getString()), 3);
                return 1;
            } else {
                inspector.sendSystemMessage(Component.literal("§e⌛ Loading offline ender chest for: §6" + targetName + "§e..."));

                Nightcore.getInstance().getQueueManager().addTask(() -> {
                    try {
                        MinecraftServer server = inspector.server;
                        Optional<GameProfile> profile = server.getProfileCache().get(targetName);
                        if (profile.isEmpty()) {
                            inspector.server.execute(() -> 
                                inspector.sendSystemMessage(Component.literal("§cPlayer not found: " + targetName)));
                            return;
                        }

                        UUID playerId = profile.get().getId();

                        // Reads the player's saved file directly; a null result covers a missing
                        // file, while read or parse errors throw to the catch below.
                        SimpleContainer container = loadOfflineEnderChest(server, playerId, inspector.registryAccess());

                        if (container == null) {
                            inspector.server.execute(() -> 
                                inspector.sendSystemMessage(Component.literal("§cNo ender chest data found for: " + targetName)));
                            return;
                        }

                        inspector.server.execute(() -> 
                            openViewerMenu(inspector, container, Component.literal("Ender Chest: " + targetName), 3));

                    } catch (Exception e) {
                        Nightcore.LOGGER.error("Failed to load offline ender chest", e);
                        inspector.server.execute(() -> 
                            inspector.sendSystemMessage(Component.literal("§cFailed to load offline ender chest: " + e.getMessage())));
                    }
                });

                return 1;
            }
        }
        
        source.sendFailure(Component.literal("§cThis command can only be used by players!"));
        return 0;
    }

    /**
     * Any rows value other than 3 opens six rows, so the container must then hold at least 54
     * slots. Clicks are ignored, so the copied stacks can be looked at but not taken.
     */
    private static void openViewerMenu(ServerPlayer viewer, SimpleContainer container, Component title, int rows) {
        // The constructor lambda receives the window id and the viewer's own inventory from
        // openMenu; the chest side is the given container itself, so the viewer sees exactly the
        // copied stacks.
        viewer.openMenu(new SimpleMenuProvider((id, inv, p) -> {
            // Menu type and row count are chosen together so client layout and slot count agree: 3
            // gives a 9x3 chest, anything else 9x6.
            return new ChestMenu(rows == 3 ? MenuType.GENERIC_9x3 : MenuType.GENERIC_9x6, id, inv, container, rows == 3 ? 3 : 6) {
                @Override
                public void clicked(int slotId, int button, ClickType clickType, Player clicker) {
                }
            };
        }, title));
    }

    private static void copyPlayerInventory(ServerPlayer target, SimpleContainer container) {
        // Stops at the smaller of the two sizes, so slot i of the player inventory lands in slot i
        // of the view and any extra player slots are dropped.
        for (int i = 0; i < target.getInventory().getContainerSize() && i < container.getContainerSize(); i++) {
            ItemStack stack = target.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                container.setItem(i, stack.copy());
            }
        }
    }

    /**
     * Returns null when the player has no data file; otherwise a 27-slot container with each valid
     * ender item in its saved slot, even if that leaves it empty.
     */
    private static SimpleContainer loadOfflineEnderChest(MinecraftServer server, UUID playerId, RegistryAccess registryAccess) throws Exception {
        Path playerDataDir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        // Files in the player data directory are named by the UUID followed by .dat.
        Path dataFile = playerDataDir.resolve(playerId.toString() + ".dat");

        if (!Files.exists(dataFile)) {
            return null;
        }

        try (InputStream input = Files.newInputStream(dataFile)) {
            // The file is gzip-compressed NBT, and unlimitedHeap sets no size limit on what is
            // read.
            CompoundTag tag = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
            // Only compound entries are returned; entries of any other type are not.
            ListTag enderItems = tag.getList("EnderItems", Tag.TAG_COMPOUND);
            
            SimpleContainer container = new SimpleContainer(27);

            for (int i = 0; i < enderItems.size(); i++) {
                CompoundTag itemTag = enderItems.getCompound(i);
                // The slot is stored as a signed byte; masking with 255 maps it to 0-255, so a
                // byte of -1 becomes 255 and is skipped by the range check instead of turning
                // negative.
                int slot = itemTag.getByte("Slot") & 255;
                if (slot >= 0 && slot < container.getContainerSize()) {
                    // parseOptional decodes the stack using registry access; an empty result
                    // leaves the slot empty.
                    ItemStack stack = ItemStack.parseOptional(registryAccess, itemTag);
                    if (!stack.isEmpty()) {
                        container.setItem(slot, stack);
                    }
                }
            }

            return container;
        }
    }
}
