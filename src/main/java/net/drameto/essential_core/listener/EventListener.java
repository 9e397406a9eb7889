/*
 * Records player and world activity by subscribing to NeoForge events. Each handler reads what it
 * needs on the event thread, then queues a task with Essentialcore's queue manager; the task
 * writes a structured record to the FlatFileStore, a text line through FileLogger, or both. Three
 * UUID-keyed maps hold per-player state: login seeds them, the tick handler compares against them,
 * dimension changes and respawns update them, and logout removes them. When InspectCommand reports
 * inspect mode, the break, right-click and entity-interact handlers cancel the event and show
 * inspection output instead of logging.
 */
package net.drameto.essential_core.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.drameto.essential_core.Config;
import net.drameto.essential_core.Essentialcore;
import net.drameto.essential_core.command.InspectCommand;
import net.drameto.essential_core.data.ChunkEntryLogger;
import net.drameto.essential_core.data.InventoryManager;
import net.drameto.essential_core.pause.PauseManager;
import net.drameto.essential_core.storage.FlatFileStore;
import net.drameto.essential_core.util.FileLogger;

/**
 * The tracking maps are instance fields, so the handlers share state only when all events reach
 * the same instance; they are plain HashMaps with no locking.
 */
public class EventListener {

    // Player chunk tracking
    private final Map<UUID, ChunkPos> playerChunkPositions = new HashMap<>();
    /**
     * Dimension id per player: seeded at login only when session logging is on, overwritten on
     * dimension change, and removed at logout. No method here reads it back.
     */
    private final Map<UUID, String> playerDimensions = new HashMap<>();

    // Item pickup cooldown tracking to prevent duplicates
    private final Map<String, Long> recentPickups = new HashMap<>();
    /**
     * A pickup whose key was seen less than 500 ms earlier is dropped. Entries older than four
     * times this (2000 ms) are pruned on each pickup that passes the check.
     */
    private static final long PICKUP_COOLDOWN_MS = 500; // 500ms cooldown

    // Inventory change tracking
    private final Map<UUID, Long> playerInventoryHashes = new HashMap<>(); // Store inventory hash

    // === PROTECTION LOGGING ===

    @SubscribeEvent
    public void onBlockBreak(BreakBlockEvent event) {
        // Check if inspect mode is active for this player
        if (event.getPlayer() instanceof ServerPlayer player) {
            // Inspect mode is checked before the config switch, so inspection works even with
            // break logging off. Cancelling the event leaves the block in place.
            if (InspectCommand.isInspecting(player)) {
                event.setCanceled(true);
                InspectCommand.inspectBlock(player, event.getPos());
                return;
            }

            // The switch is read on every event, so a config change takes effect without reloading
            // the listener.
            if (!Config.LOG_BLOCK_BREAK.get()) return;

            // Position, block name and dimension are captured now, so the queued task records the
            // state at break time. The player's name and UUID are read later, inside the task.
            BlockPos pos = event.getPos();
            String blockType = event.getState().getBlock().getName().getString();
            String world = player.level().dimension().identifier().toString();

            // Both writes share one try block: if appendBlockAction throws, the text log line for
            // this break is skipped. Errors are logged and never reach the event thread.
            Essentialcore.getInstance().getQueueManager().addTask(() -> {
                try {
                    Essentialcore.getInstance().getDataStore().appendBlockAction(new FlatFileStore.BlockActionRecord(player.getUUID().toString(), player.getName().getString(), "BREAK", world, pos.getX(), pos.getY(), pos.getZ(), blockType, System.currentTimeMillis()));

                    FileLogger.logBlockBreak(player.getName().getString(), world, pos.getX(), pos.getY(), pos.getZ(), blockType);
                } catch (Exception e) {
                    Essentialcore.LOGGER.error("Failed to log block break", e);
                }
            });
        }
    }

    /**
     * The config switch is checked before the entity type, so placements by non-player entities
     * are ignored either way.
     */
    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!Config.LOG_BLOCK_PLACE.get()) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            BlockPos pos = event.getPos();
            String blockType = event.getPlacedBlock().getBlock().getName().getString();
            String world = player.level().dimension().identifier().toString();

            Essentialcore.getInstance().getQueueManager().addTask(() -> {
                try {
                    Essentialcore.getInstance().getDataStore().appendBlockAction(new FlatFileStore.BlockActionRecord(player.getUUID().toString(), player.getName().getString(), "PLACE", world, pos.getX(), pos.getY(), pos.getZ(), blockType, System.currentTimeMillis()));

                    FileLogger.logBlockPlace(player.getName().getString(), world, pos.getX(), pos.getY(), pos.getZ(), blockType);
                } catch (Exception e) {
                    Essentialcore.LOGGER.error("Failed to log block place", e);
                }
            });
        }
    }

    /**
     * Explosions share the block-break switch; there is no separate one.
     */
    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
        if (!Config.LOG_BLOCK_BREAK.get()) return;

        String world = event.getLevel().dimension().identifier().toString();
        // The direct source entity can be null, for example a block explosion. The entity type
        // string then stands in for the player name, with a null UUID and "UNKNOWN" in its place.
        Entity cause = event.getExplosion().getDirectSourceEntity();
        String causeType = cause != null ? cause.getType().toString() : "UNKNOWN";

        // One task is queued per affected block, so an explosion touching 40 blocks adds 40 tasks.
        for (BlockPos pos : event.getAffectedBlocks()) {
            // The block state is read during the event, so each task records the type as it was
            // before the explosion resolved.
            BlockState state = event.getLevel().getBlockState(pos);
            String blockType = state.getBlock().getName().getString();

            Essentialcore.getInstance().getQueueManager().addTask(() -> {
                try {
                    Essentialcore.getInstance().getDataStore().appendBlockAction(new FlatFileStore.BlockActionRecord(null, causeType, "EXPLOSION", world, pos.getX(), pos.getY(), pos.getZ(), blockType, System.currentTimeMillis()));
                } catch (Exception e) {
                    Essentialcore.LOGGER.error("Failed to log explosion", e);
                }
            });
        }
    }

    /**
     * The switch is checked first, so the age filters, dedup map and cleanup do not run while
     * pickup logging is off.
     */
    @SubscribeEvent
    public void onItemPickup(ItemEntityPickupEvent.Post event) {
        if (!Config.LOG_ITEM_PICKUPS.get()) return;

        if (event.getPlayer() instanceof ServerPlayer player) {
            ItemEntity itemEntity = event.getItemEntity();

            // Skip items that have only just appeared
            if (itemEntity.getAge() < 10) return;

            // Skip if player is throwing items (they pick up their own recently thrown items)
            if (itemEntity.getOwner() != null) {
                // Only the throwing player is filtered here. Because ages under 10 already
                // returned, this check drops ages 10 to 19 of the player's own items; other
                // players' pickups of the same item are logged from age 10.
                if (itemEntity.getOwner().getUUID().equals(player.getUUID())) {
                    // Skip if this is a recently thrown item (less than 20 ticks old)
                    if (itemEntity.getAge() < 20) return;
                }
            }

            // The display name becomes part of the dedup key, so a renamed stack gets a different
            // key from an unnamed one.
            String itemType = event.getOriginalStack().getDisplayName().getString();
            // Only the part that went into the inventory, as Post fires after the pickup.
            int amount = event.getOriginalStack().getCount() - event.getCurrentStack().getCount();
            String world = player.level().dimension().identifier().toString();
            // The item entity's position is used, not the player's, and it is captured now because
            // the entity may be gone when the task runs.
            double x = itemEntity.getX();
            double y = itemEntity.getY();
            double z = itemEntity.getZ();

            // Create unique key for deduplication
            String pickupKey = player.getUUID() + "_" + itemEntity.getUUID() + "_" + itemType + "_" + amount;
            // Example: amount 40 = original 64 minus 24 left on the ground, and the key joins
            // player UUID, item-entity UUID, display name and 40.
            long currentTime = System.currentTimeMillis();

            // Check cooldown
            Long lastPickupTime = recentPickups.get(pickupKey);
            // Example: a key stored at t=1000 ms and seen again at t=1300 gives 300 < 500, so it
            // is skipped; at t=1600 the gap is 600 and the pickup is logged and restamped.
            if (lastPickupTime != null && currentTime - lastPickupTime < PICKUP_COOLDOWN_MS) {
                return; // Skip duplicate within cooldown
            }

            // The current key is stored before the cleanup. Its age is 0, so the removeIf that
            // follows never drops it. The cleanup scans the whole map on every pickup that gets
            // this far.
            recentPickups.put(pickupKey, currentTime);

            // Clean up old entries
            recentPickups.entrySet().removeIf(entry -> currentTime - entry.getValue() > PICKUP_COOLDOWN_MS * 4);

            // Only a text line is written; pickups get no structured record.
            Essentialcore.getInstance().getQueueManager().addTask(() -> FileLogger.logItemPickup(player.getName().getString(), itemType, amount, world, x, y, z));
        }
    }

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Drop logging has no config switch; it fires for any item entity whose owner is a server
        // player as it joins a level. The item is named by description id, unlike pickups, which
        // use the display name, and the position is read when the task runs.
        // An item coming back with a chunk read from disk was logged when it was dropped.
        if (event.getEntity() instanceof ItemEntity itemEntity && !event.loadedFromDisk()) {
            // Check if item is being dropped by a player
            if (itemEntity.getOwner() instanceof ServerPlayer player) {
                // The stack is read when the entity joins; merges afterwards do not change the
                // logged amount.
                String itemType = itemEntity.getItem().getItem().getDescriptionId();
                int amount = itemEntity.getItem().getCount();
                // The dimension comes from the owner's level, not the item's.
                String world = player.level().dimension().identifier().toString();

                // The item coordinates are read when the task runs, not when the entity joined, so
                // they can differ from the drop point.
                Essentialcore.getInstance().getQueueManager().addTask(() -> FileLogger.log("item_drops", player.getName().getString(), String.format("Dropped %dx %s at [%s: %.2f, %.2f, %.2f]", amount, itemType, world, itemEntity.getX(), itemEntity.getY(), itemEntity.getZ())));
            }
        }
    }

    // === CHAT & COMMANDS ===

    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        // The switch covers both player and console commands; the console branch below has its own
        // extra switch.
        if (!Config.LOG_COMMANDS.get()) return;

        // This is the full raw input including arguments, and it is what gets logged.
        String command = event.getParseResults().getReader().getString();

        // Check filter
        boolean shouldFilter = false;
        // Example: "/tp @s 0 64 0" gives "tp"; replace removes every slash, so "//wand" gives
        // "wand". The filter applies to player and console commands alike.
        String commandName = command.split(" ")[0].replace("/", "");
        // Each element is checked as a String when assigned to filtered, so a non-String entry
        // throws ClassCastException here. Matching ignores case.
        for (String filtered : Config.COMMAND_FILTER.get()) {
            if (commandName.equalsIgnoreCase(filtered)) {
                shouldFilter = true;
                break;
            }
        }

        // A filtered command is dropped before the source is checked, so neither log sees it.
        if (shouldFilter) return;

        // Any source without a ServerPlayer entity (server console, command blocks, non-player
        // entities) falls to the console branch and is labelled "CONSOLE".
        if (event.getParseResults().getContext().getSource().getEntity() instanceof ServerPlayer player) {
            Essentialcore.getInstance().getQueueManager().addTask(() -> FileLogger.logCommand(player.getName().getString(), command));
        } else if (Config.LOG_CONSOLE_COMMANDS.get()) {
            Essentialcore.getInstance().getQueueManager().addTask(() -> FileLogger.logConsoleCommand(command, "CONSOLE"));
        }
    }

    /**
     * Runs every tick for each player, so both the chunk check and the full inventory hash run at
     * tick rate.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // With no stored chunk, the first tick counts as an entry. This seeds the map for
            // players whose login did not seed it because session logging was off.
            ChunkPos currentChunk = player.chunkPosition();
            ChunkPos lastChunk = playerChunkPositions.get(player.getUUID());

            // Entering a chunk with the same coordinates in another dimension is not a change
            // here; the dimension and respawn handlers cover those cases.
            if (lastChunk == null || !lastChunk.equals(currentChunk)) {
                playerChunkPositions.put(player.getUUID(), currentChunk);

                // Log chunk entry
                ChunkEntryLogger.logChunkEntry(player);
            }

            // Check for inventory changes
            long currentHash = computeInventoryHash(player);
            // put stores the new hash and returns the old one in a single map operation. The old
            // value is null on the first tick when login did not seed the map, so that tick only
            // records a baseline.
            Long previousHash = playerInventoryHashes.put(player.getUUID(), currentHash);

            // Only a change between consecutive ticks is logged, so a change and its reversal
            // within one tick go unseen, and two inventories with equal hashes look unchanged.
            if (previousHash != null && previousHash.longValue() != currentHash) {
                // Inventory has changed
                String world = player.level().dimension().identifier().toString();
                // Position and snapshot are captured on this tick, so the log shows the inventory
                // right after the change.
                double x = player.getX();
                double y = player.getY();
                double z = player.getZ();

                // Log inventory change
                String snapshot = buildInventorySnapshot(player);
                // The whole inventory is logged on every change, not a diff.
                Essentialcore.getInstance().getQueueManager().addTask(() -> FileLogger.logInventory(player.getName().getString(), world, x, y, z, snapshot));
            }
        }
    }

    // === PLAYER SESSIONS ===

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A player-entity check guards against non-server player objects.
        if (event.getEntity() instanceof ServerPlayer player) {
            // The pause handling runs before the config check, so it happens even with session
            // logging off.
            PauseManager.handlePlayerJoin(player);

            // With sessions off, none of the maps are seeded here; the tick handler seeds chunk
            // and hash on the first tick, and playerDimensions stays empty for this player.
            if (!Config.LOG_SESSIONS.get()) return;

            // Track initial chunk position; the login chunk counts as entered, as it does when the
            // tick handler seeds the map
            playerChunkPositions.put(player.getUUID(), player.chunkPosition());
            // ChunkEntryLogger is called directly, not queued, on the event thread.
            ChunkEntryLogger.logChunkEntry(player);
            playerDimensions.put(player.getUUID(), player.level().dimension().identifier().toString());

            // Initialize inventory hash
            playerInventoryHashes.put(player.getUUID(), computeInventoryHash(player));

            // Position and dimension are read inside the task, so they reflect the player when the
            // task runs rather than at login. Logout captures them first instead.
            Essentialcore.getInstance().getQueueManager().addTask(() -> {
                try {
                    Essentialcore.getInstance().getDataStore().appendPlayerSession(new FlatFileStore.PlayerSessionRecord(player.getUUID().toString(), player.getName().getString(), "LOGIN", System.currentTimeMillis(), player.getX(), player.getY(), player.getZ(), player.level().dimension().identifier().toString()));

                    FileLogger.logSession(player.getName().getString(), "LOGIN", player.level().dimension().identifier().toString(), player.getX(), player.getY(), player.getZ());
                } catch (Exception e) {
                    Essentialcore.LOGGER.error("Failed to log player login", e);
                }
            });
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The pause handling and the tracking cleanup happen whatever the config says.
            PauseManager.handlePlayerLeave(player);

            // Clean up tracking
            playerChunkPositions.remove(player.getUUID());
            // Removing every entry means a returning player starts fresh: the next login or first
            // tick reseeds, and the first tick does not log a change.
            playerDimensions.remove(player.getUUID());
            playerInventoryHashes.remove(player.getUUID());

            // Capture and log final inventory state
            String world = player.level().dimension().identifier().toString();
            // Values are captured before queuing because the player leaves the level after this
            // event. The same values serve the inventory log and the session record.
            double x = player.getX();
            double y = player.getY();
            double z = player.getZ();
            String snapshot = buildInventorySnapshot(player);
            
            // The final inventory is logged on every logout, even with session logging off.
            Essentialcore.getInstance().getQueueManager().addTask(() -> FileLogger.logInventory(player.getName().getString(), world, x, y, z, snapshot));

            // Unlike the logging, the inventory save runs immediately on the event thread, not
            // through the queue.
            InventoryManager.savePlayerInventory(player);

            // Only the session record and session line depend on the switch.
            if (!Config.LOG_SESSIONS.get()) return;

            Essentialcore.getInstance().getQueueManager().addTask(() -> {
                try {
                    // Uses the captured position and dimension, so the record shows where the
                    // player was at logout.
                    Essentialcore.getInstance().getDataStore().appendPlayerSession(new FlatFileStore.PlayerSessionRecord(player.getUUID().toString(), player.getName().getString(), "LOGOUT", System.currentTimeMillis(), x, y, z, world));

                    FileLogger.logSession(player.getName().getString(), "LOGOUT", world, x, y, z);
                } catch (Exception e) {
                    Essentialcore.LOGGER.error("Failed to log player logout", e);
                }
            });
        }
    }

    // === CHAT ===

    @SubscribeEvent
    public void onChat(ServerChatEvent event) {
        if (!Config.LOG_CHAT.get()) return;

        ServerPlayer player = event.getPlayer();
        // The message component is flattened to plain text on the event thread.
        String message = event.getMessage().getString();

        // Only a text line is written; chat gets no structured record.
        Essentialcore.getInstance().getQueueManager().addTask(() -> FileLogger.logChat(player.getName().getString(), message));
    }

    // === INTERACTIONS ===

    @SubscribeEvent
    public void onPlayerInteractBlock(PlayerInteractEvent.RightClickBlock event) {
        // Check if inspect mode is active for this player
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only process main hand interactions to prevent double logging
            if (event.getHand() != InteractionHand.MAIN_HAND) return;

            // The main-hand check sits above the inspect check, so an off-hand click neither
            // inspects nor logs.
            BlockPos pos = event.getPos();

            // Cancelling stops the block's own use action, so inspecting a door or chest does not
            // open it.
            if (InspectCommand.isInspecting(player)) {
                event.setCanceled(true);
                InspectCommand.inspectBlock(player, pos);
                return;
            }

            if (!Config.LOG_INTERACTIONS.get()) return;

            // The block state is read now, before the interaction can change it, for example
            // before a door toggles.
            String blockType = player.level().getBlockState(pos).getBlock().getName().getString();
            String world = player.level().dimension().identifier().toString();

            Essentialcore.getInstance().getQueueManager().addTask(() -> {
                try {
                    Essentialcore.getInstance().getDataStore().appendBlockInteraction(new FlatFileStore.BlockInteractionRecord(player.getUUID().toString(), player.getName().getString(), blockType, world, pos.getX(), pos.getY(), pos.getZ(), System.currentTimeMillis()));

                    FileLogger.logInteraction(player.getName().getString(), blockType, world, pos.getX(), pos.getY(), pos.getZ());
                } catch (Exception e) {
                    Essentialcore.LOGGER.error("Failed to log block interaction", e);
                }
            });
        }
    }

    @SubscribeEvent
    public void onPlayerInteractEntity(PlayerInteractEvent.EntityInteract event) {
        // Check if inspect mode is active for this player
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only process main hand interactions to prevent double logging
            if (event.getHand() != InteractionHand.MAIN_HAND) return;

            // Inspection and logging both apply to any entity type, players included.
            Entity target = event.getTarget();

            // A player target goes to the player inspector; every other entity goes to the generic
            // one.
            if (InspectCommand.isInspecting(player)) {
                event.setCanceled(true);
                if (target instanceof ServerPlayer targetPlayer) {
                    InspectCommand.inspectPlayer(player, targetPlayer);
                } else {
                    InspectCommand.inspectEntity(player, target);
                }
                return;
            }

            if (!Config.LOG_INTERACTIONS.get()) return;

            // The entity type's toString is used here and in kill logs, while entity-death logs
            // use the type's description name, so the two logs name types differently.
            String entityType = target.getType().toString();
            String world = player.level().dimension().identifier().toString();
            // The target's position is captured now, since it may move or despawn before the task
            // runs.
            double x = target.getX();
            double y = target.getY();
            double z = target.getZ();

            Essentialcore.getInstance().getQueueManager().addTask(() -> {
                try {
                    Essentialcore.getInstance().getDataStore().appendEntityInteraction(new FlatFileStore.EntityInteractionRecord(player.getUUID().toString(), player.getName().getString(), entityType, "INTERACT", world, x, y, z, System.currentTimeMillis()));

                    FileLogger.log("entity_interactions", player.getName().getString(), String.format("Interacted with %s at [%s: %.2f, %.2f, %.2f]", entityType, world, x, y, z));
                } catch (Exception e) {
                    Essentialcore.LOGGER.error("Failed to log entity interaction", e);
                }
            });
        }
    }

    // === CONTAINERS & INVENTORIES ===

    @SubscribeEvent
    public void onContainerOpen(PlayerContainerEvent.Open event) {
        // Container opens have no config switch; every opened menu except the player's own
        // inventory is logged.
        if (event.getEntity() instanceof ServerPlayer player) {
            AbstractContainerMenu container = event.getContainer();
            // The runtime class's simple name is the default label for menus that no branch below
            // matches.
            String containerType = container.getClass().getSimpleName();
            BlockPos pos = null;
            String world = player.level().dimension().identifier().toString();

            // Try comprehensive detection
            if (container instanceof ChestMenu) {
                // Every branch sets pos to the player's block position, so the logged coordinates
                // are where the player stands, not where the container is.
                containerType = "Chest";
                pos = player.blockPosition();
            } else if (container instanceof FurnaceMenu) {
                containerType = "Furnace";
                pos = player.blockPosition();
            } else if (container instanceof DispenserMenu) {
                containerType = "Dispenser";
                pos = player.blockPosition();
            } else if (container instanceof HopperMenu) {
                containerType = "Hopper";
                pos = player.blockPosition();
            } else if (container instanceof ShulkerBoxMenu) {
                containerType = "Shulker Box";
                pos = player.blockPosition();
            } else {
                // Check for modded containers by class name
                String className = container.getClass().getSimpleName().toLowerCase();
                // The lowercase name is searched for "chest" first, so "IronChestMenu" becomes
                // "Chest (Modded: IronChestMenu)" even if it also contains "storage".
                if (className.contains("chest")) {
                    containerType = "Chest (Modded: " + container.getClass().getSimpleName() + ")";
                    pos = player.blockPosition();
                } else if (className.contains("barrel") || className.contains("crate") || className.contains("storage") || className.contains("container")) {
                    // A name with none of the keywords keeps its simple class name and a null pos,
                    // which the fallback below resolves.
                    containerType = "Container (Modded: " + container.getClass().getSimpleName() + ")";
                    pos = player.blockPosition();
                }
            }

            // Skip if it's just the player inventory
            if (container instanceof InventoryMenu) {
                // The check comes after classification, but InventoryMenu matches none of the
                // branches, so skipping it here changes nothing.
                return;
            }

            // The fallback is the same player position every branch already uses.
            BlockPos finalPos = pos != null ? pos : player.blockPosition();
            // Copied into an effectively final local so the lambda can capture it.
            String finalContainerType = containerType;

            // The slots are read when the task runs, not at open time, so the contents may already
            // reflect items the player has moved.
            Essentialcore.getInstance().getQueueManager().addTask(() -> {
                try {
                    // Comprehensive item listing
                    StringBuilder contents = new StringBuilder();
                    int itemCount = 0;

                    // The loop walks every slot of the menu. Vanilla menus include the player's
                    // inventory and hotbar slots, so those items are listed and counted too, and
                    // indexes are menu indexes: a 27-slot chest's own slots are 0 to 26.
                    for (int i = 0; i < container.slots.size(); i++) {
                        Slot slot = container.getSlot(i);
                        ItemStack stack = slot.getItem();
                        if (!stack.isEmpty()) {
                            if (itemCount > 0) contents.append(", ");
                            String itemName = stack.getDisplayName().getString();
                            int amount = stack.getCount();
                            contents.append(String.format("%dx %s [Slot %d]", amount, itemName, i));
                            itemCount++;
                        }
                    }

                    // A menu with no non-empty slots is logged as "Empty" rather than a blank
                    // list.
                    if (itemCount == 0) {
                        contents.append("Empty");
                    }

                    // The text line is written before the structured record, so a failure here
                    // skips the record. The record's count is non-empty slots, not items: two
                    // stacks of 64 count as 2.
                    FileLogger.logContainerOpen(player.getName().getString(), finalContainerType, world, finalPos.getX(), finalPos.getY(), finalPos.getZ(), contents.toString());

                    // Also log to structured format
                    Essentialcore.getInstance().getDataStore().appendContainerTransaction(new FlatFileStore.ContainerTransactionRecord(player.getUUID().toString(), player.getName().getString(), "OPEN_" + finalContainerType, itemCount + " items", itemCount, world, finalPos.getX(), finalPos.getY(), finalPos.getZ(), System.currentTimeMillis()));

                } catch (Exception e) {
                    Essentialcore.LOGGER.error("Failed to log container open", e);
                }
            });
        }
    }

    @SubscribeEvent
    public void onContainerClose(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Check if closed container is ender chest
            if (event.getContainer() instanceof ChestMenu chestMenu) {
                // Vanilla ender chests open as a ChestMenu over the player's ender chest
                // inventory. Reference equality tells them apart from ordinary chests, which are
                // ignored on close.
                if (chestMenu.getContainer() == player.getEnderChestInventory()) {
                    String world = player.level().dimension().identifier().toString();
                    double x = player.getX();
                    double y = player.getY();
                    double z = player.getZ();
                    // The snapshot is taken at close, so it holds what the player left inside.
                    String snapshot = buildEnderChestSnapshot(player);
                    
                    Essentialcore.getInstance().getQueueManager().addTask(() -> FileLogger.logEnderChest(player.getName().getString(), world, x, y, z, snapshot));
                }
            }
        }
    }

    // === ENTITIES ===

    @SubscribeEvent
    public void onEntityKill(LivingDeathEvent event) {
        // The source's entity is the responsible entity, such as the shooter for arrows, so ranged
        // kills count. There is no config switch, and player victims are logged too.
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            Entity entity = event.getEntity();
            // Three handlers here take LivingDeathEvent; each runs on its own, so one death can
            // produce a kill entry, a player-death entry and an entity-death entry.
            String entityType = entity.getType().toString();
            String world = player.level().dimension().identifier().toString();

            Essentialcore.getInstance().getQueueManager().addTask(() -> {
                try {
                    // The victim's position is read when the task runs, not at death.
                    Essentialcore.getInstance().getDataStore().appendEntityInteraction(new FlatFileStore.EntityInteractionRecord(player.getUUID().toString(), player.getName().getString(), entityType, "KILL", world, entity.getX(), entity.getY(), entity.getZ(), System.currentTimeMillis()));

                    FileLogger.logEntityKill(player.getName().getString(), entityType, world, entity.getX(), entity.getY(), entity.getZ());

                } catch (Exception e) {
                    Essentialcore.LOGGER.error("Failed to log entity kill", e);
                }
            });
        }
    }

    // === ADDITIONAL EVENTS ===

    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        // Player deaths have no config switch.
        if (event.getEntity() instanceof ServerPlayer player) {
            // The death message is localized and flattened now, while the damage source is still
            // available.
            String deathMessage = event.getSource().getLocalizedDeathMessage(player).getString();
            String world = player.level().dimension().identifier().toString();

            Essentialcore.getInstance().getQueueManager().addTask(() -> FileLogger.log("player_deaths", player.getName().getString(), String.format("Died at [%s: %.2f, %.2f, %.2f] - %s", world, player.getX(), player.getY(), player.getZ(), deathMessage)));
        }
    }

    @SubscribeEvent
    public void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The player is already in the new dimension here, so the entry is logged for the arrival
        // chunk.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Update chunk tracking for the new dimension
            ChunkEntryLogger.logChunkEntry(player);
            // Storing the arrival chunk stops the next tick from logging the same entry a second
            // time.
            playerChunkPositions.put(player.getUUID(), player.chunkPosition());

            // Log dimension change if enabled
            if (Config.LOG_DIMENSIONS.get()) {
                // Both ids are read from the event, not from playerDimensions.
                String fromDimension = event.getFrom().identifier().toString();
                String toDimension = event.getTo().identifier().toString();

                // Coordinates are read when the task runs, so they are arrival coordinates at
                // best.
                Essentialcore.getInstance().getQueueManager().addTask(() -> FileLogger.logDimensionChange(player.getName().getString(), fromDimension, toDimension, player.getX(), player.getY(), player.getZ()));
            }

            // Updated whether or not dimension logging is on.
            playerDimensions.put(player.getUUID(), event.getTo().identifier().toString());
        }
    }


    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawns get no log of their own; only the chunk entry is recorded and stored, so the
        // tick does not repeat it.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Update chunk tracking
            ChunkEntryLogger.logChunkEntry(player);
            playerChunkPositions.put(player.getUUID(), player.chunkPosition());
        }
    }

    @SubscribeEvent
    public void onEntityDeath(LivingDeathEvent event) {
        // Switch-controlled, unlike the kill and player-death handlers on the same event.
        if (!Config.LOG_ENTITY_DEATH.get()) return;

        Entity entity = event.getEntity();

        // Players are left to onPlayerDeath.
        if(entity instanceof ServerPlayer) return;

        // Uses the type's description name, unlike the toString used in kill logs.
        String entityType = entity.getType().getDescription().getString();

        String world = entity.level().dimension().identifier().toString();
        // The cause is the damage source's message id, not a localized message.
        String cause = event.getSource().getMsgId();

        // The entity's position is read when the task runs, after death handling.
        Essentialcore.getInstance().getQueueManager().addTask(() -> FileLogger.logEntityDeath(entityType, world, entity.getX(), entity.getY(), entity.getZ(), cause));
    }

    @SubscribeEvent
    public void onPlayerGameModeChange(PlayerEvent.PlayerChangeGameModeEvent event) {
        // Config is checked before the player check, so non-player events never get past the
        // switch.
        if (!Config.LOG_GAME_MODE.get()) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            // The current mode is captured as the from mode and the new mode as the to mode, both
            // before the change applies.
            String fromMode = event.getCurrentGameMode().getName();
            String toMode = event.getNewGameMode().getName();

            // The event does not say who changed the mode; the player is recorded when a server is present
            String changedBy = "UNKNOWN";
            // When a server is present, changedBy is set to the player whose mode changed, not
            // whoever issued the change.
            if (player.level().getServer() != null) {
                changedBy = player.getName().getString();
            }

            // The copy is effectively final, so the lambda can capture it.
            String finalChangedBy = changedBy;
            Essentialcore.getInstance().getQueueManager().addTask(() -> FileLogger.logGameModeChange(player.getName().getString(), fromMode, toMode, finalChangedBy));
        }
    }

    /**
     * Compute a simple hash of the player's inventory to detect changes
     */
    private long computeInventoryHash(ServerPlayer player) {
        // Polynomial hash over every slot, in the style of List.hashCode but with long arithmetic;
        // overflow wraps silently. Example for empty slot 0: 1 becomes 31, then 961, 29791 and
        // 923521.
        long hash = 1;
        // The slot index is mixed in for every slot, empty ones included, so moving a stack
        // between slots changes the hash even when the contents match.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);

            // Compute hash for this slot
            int itemId = stack.isEmpty() ? 0 : BuiltInRegistries.ITEM.getId(stack.getItem());
            int count = stack.isEmpty() ? 0 : stack.getCount();
            int stackHash = stack.isEmpty() ? 0 : stack.hashCode();

            hash = 31 * hash + i;
            hash = 31 * hash + itemId;
            hash = 31 * hash + count;
            hash = 31 * hash + stackHash;
        }
        return hash;
    }

    /**
     * Build a detailed inventory snapshot string
     */
    private String buildInventorySnapshot(ServerPlayer player) {
        // Snapshot format, one line per non-empty slot: "Slot 3: 16x minecraft:stone".
        StringBuilder builder = new StringBuilder();

        int itemCount = 0;

        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                // The registry key is used, not the display name, so renamed items show their base
                // id.
                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                builder.append(String.format("Slot %d: %dx %s", i,
                        stack.getCount(), itemId));
                // The platform line separator is used, so line endings depend on the host OS.
                builder.append(System.lineSeparator());
                itemCount++;
            }
        }

        // A lone "Empty" line marks an inventory with no stacks, so the snapshot is never blank.
        if (itemCount == 0) {
            builder.append("Empty").append(System.lineSeparator());
        }

        return builder.toString();
    }

    /**
     * Build a snapshot string for ender chest inventory
     */
    private String buildEnderChestSnapshot(ServerPlayer player) {
        // Same per-slot format and "Empty" rule as the inventory snapshot, but over the ender
        // chest container.
        StringBuilder builder = new StringBuilder();
        
        int itemCount = 0;
        
        // Slot indexes are ender chest indexes, starting at 0.
        for (int i = 0; i < player.getEnderChestInventory().getContainerSize(); i++) {
            ItemStack stack = player.getEnderChestInventory().getItem(i);
            if (!stack.isEmpty()) {
                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                builder.append(String.format("Slot %d: %dx %s", i,
                    stack.getCount(), itemId));
                builder.append(System.lineSeparator());
                itemCount++;
            }
        }
        if (itemCount == 0) {
            builder.append("Empty").append(System.lineSeparator());
        }
        
        return builder.toString();
    }
}
