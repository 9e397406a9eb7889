/*
 * Records player and world activity on a NeoForge server into a binary store and text logs.
 * Handlers cover block breaks, placements and explosions, item pickups and drops, commands, chat,
 * interactions, container use, kills and deaths, and sessions, dimension and game mode changes.
 * Every handler checks the pause state, most also check a Config switch, and each hands a lambda
 * to the queue manager that writes to BinaryStorageManager (when it exists) and/or FileLogger. In
 * break and interact handlers, inspect mode takes priority: the event is canceled and an
 * inspection shown instead of anything being logged. Per-player chunk and inventory-hash maps are
 * seeded at login, refreshed on tick, respawn and dimension change, and cleared at logout.
 */
package net.drameto.nightcore.listener;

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
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.command.InspectCommand;
import net.drameto.nightcore.data.ChunkEntryLogger;
import net.drameto.nightcore.data.InventoryManager;
import net.drameto.nightcore.storage.BinaryStorageManager;
import net.drameto.nightcore.util.FileLogger;
import net.drameto.nightcore.util.PauseManager;

/**
 * Subscribes to NeoForge game events and defers all file and binary logging to the queue manager.
 * Many values that can change later are read on the event thread before queuing, though some
 * handlers read positions or container slots only when the task runs. The per-player maps are
 * plain HashMaps used only inside the handlers, never inside queued tasks.
 */
public class EventListener {
    // Track player's current chunk for ChunkEntryLogger
    private final Map<UUID, ChunkPos> playerChunkPositions = new HashMap<>();
    /**
     * Last known dimension id per player, set at login and on each dimension change and removed at
     * logout.
     */
    private final Map<UUID, String> playerDimensions = new HashMap<>();
    /**
     * Keyed by player UUID, item entity UUID, item name and amount; the value is the wall-clock
     * millisecond time that pickup was last logged.
     */
    private final Map<String, Long> recentPickups = new HashMap<>();
    /**
     * A pickup whose key was logged less than this many milliseconds earlier is not logged again.
     */
    private static final long PICKUP_COOLDOWN_MS = 500; // 0.5 seconds cooldown
    /**
     * Last value of computeInventoryHash per player, compared on every tick to spot inventory
     * changes. It is seeded at login only when not paused and sessions are logged; otherwise the
     * first tick stores it.
     */
    private final Map<UUID, Long> playerInventoryHashes = new HashMap<>();

    /**
     * The inspect check comes before the LOG_BLOCK_BREAK switch, so inspecting works with break
     * logging off, but after the pause check, so while paused an inspecting player breaks blocks
     * normally.
     */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        // The pattern test is false for null as well as for non-server players, so both are
        // ignored.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        if (PauseManager.isPaused()) {
            return;
        }

        // Check if player is in inspect mode
        if (InspectCommand.isInspecting(player)) {
            event.setCanceled(true); // Cancel the actual breaking
            // The inspection runs right away on the event thread, not through the queue.
            InspectCommand.inspectBlock(player, event.getPos());
            return;
        }

        if (!Config.LOG_BLOCK_BREAK.get()) return;

        // Position, block name and dimension are read now, from the event's state, while the block
        // still exists; the queued task only sees these copies.
        BlockPos pos = event.getPos();
        String blockType = event.getState().getBlock().getName().getString();
        String world = player.level().dimension().location().toString();

        // The record's timestamp comes from System.currentTimeMillis() when the task runs, not
        // when the block broke, and the player's name is also read at that point.
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();

                // With no storage manager, only the text log is written.
                if (storage != null) {
                    storage.appendBlockAction(new BinaryStorageManager.BlockActionRecord(
                            player.getUUID().toString(),
                            player.getName().getString(),
                            "BREAK",
                            world,
                            pos.getX(), pos.getY(), pos.getZ(),
                            blockType,
                            System.currentTimeMillis()
                    ));
                }
                FileLogger.logBlockBreak(
                        player.getName().getString(),
                        world,
                        pos.getX(), pos.getY(), pos.getZ(),
                        blockType
                );
            } catch (Exception e) {
                // The binary write comes first in the same try, so if it throws, the text log line
                // for that break is skipped too; the exception is logged and not rethrown.
                Nightcore.LOGGER.error("Failed to log block break", e);
            }
        });
    }

    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // This handler has no inspect-mode branch, so a placement by an inspecting player is
        // logged like any other.
        if (!Config.LOG_BLOCK_PLACE.get()) return;

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (PauseManager.isPaused()) {
            return;
        }

        BlockPos pos = event.getPos();
        // The placed state is the new block, so the logged name is what was put down.
        String blockType = event.getPlacedBlock().getBlock().getName().getString();
        String world = player.level().dimension().location().toString();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();

                if (storage != null) {
                    storage.appendBlockAction(new BinaryStorageManager.BlockActionRecord(
                            player.getUUID().toString(),
                            player.getName().getString(),
                            "PLACE",
                            world,
                            pos.getX(), pos.getY(), pos.getZ(),
                            blockType,
                            System.currentTimeMillis()
                    ));
                }
                FileLogger.logBlockPlace(
                        player.getName().getString(),
                        world,
                        pos.getX(), pos.getY(), pos.getZ(),
                        blockType
                );
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log block place", e);
            }
        });
    }

    /**
     * Explosions have no acting player; each affected block gets its own queued task, so a blast
     * removing 40 blocks queues 40 records.
     */
    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
        if (PauseManager.isPaused()) {
            return;
        }

        if (!Config.LOG_BLOCK_BREAK.get()) return;

        String world = event.getLevel().dimension().location().toString();
        Entity cause = event.getExplosion().getDirectSourceEntity();
        // Uses the direct source entity's type string, or UNKNOWN when the explosion reports none.
        String causeType = cause != null ? cause.getType().toString() : "UNKNOWN";

        for (BlockPos pos : event.getAffectedBlocks()) {
            // The state is read from the level at detonation, while the affected blocks are still
            // present.
            BlockState state = event.getLevel().getBlockState(pos);
            String blockType = state.getBlock().getName().getString();

            Nightcore.getInstance().getQueueManager().addTask(() -> {
                try {
                    BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
                    // Unlike breaks, explosions go only to binary storage, so nothing is recorded
                    // when the storage manager is null.
                    if (storage == null) return;

                    // The UUID is null and the cause type fills the name field of the record.
                    storage.appendBlockAction(new BinaryStorageManager.BlockActionRecord(
                            null, // No UUID for explosions
                            causeType,
                            "EXPLOSION",
                            world,
                            pos.getX(), pos.getY(), pos.getZ(),
                            blockType,
                            System.currentTimeMillis()
                    ));
                } catch (Exception e) {
                    Nightcore.LOGGER.error("Failed to log explosion", e);
                }
            });
        }
    }

    /**
     * Runs after the pickup has happened, so the item is already in the inventory; filters below
     * drop fresh drops and duplicate events.
     */
    @SubscribeEvent
    public void onItemPickup(ItemEntityPickupEvent.Post event) {
        if (PauseManager.isPaused()) {
            return;
        }

        if (!Config.LOG_ITEM_PICKUPS.get()) return;

        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        // Get the item entity from the event
        ItemEntity itemEntity = event.getItemEntity();

        // Don't log if item was just dropped (age < 10 ticks = 0.5 seconds)
        if (itemEntity.getAge() < 10) {
            return;
        }

        // Don't log if it's the player's own recently dropped item
        if (itemEntity.getOwner() != null && itemEntity.getOwner().getUUID().equals(player.getUUID())) {
            if (itemEntity.getAge() < 20) { // Within 1 second of being dropped
                return;
            }
        }

        String itemType = event.getOriginalStack().getItem().getDescription().getString();
        // Only the part that went into the inventory, as Post fires after the pickup.
        int amount = event.getOriginalStack().getCount() - event.getCurrentStack().getCount();
        String world = player.level().dimension().location().toString();
        // The item's position is copied now because a fully picked-up item entity is removed from
        // the world.
        double x = itemEntity.getX();
        double y = itemEntity.getY();
        double z = itemEntity.getZ();

        // Create unique key for this pickup event
        String pickupKey = player.getUUID() + "_" + itemEntity.getUUID() + "_" + itemType + "_" + amount;
        long currentTime = System.currentTimeMillis();

        // Check if we recently logged this exact pickup
        Long lastPickupTime = recentPickups.get(pickupKey);
        if (lastPickupTime != null && currentTime - lastPickupTime < PICKUP_COOLDOWN_MS) {
            // Skip duplicate within cooldown window
            return;
        }

        // Store this pickup time
        recentPickups.put(pickupKey, currentTime);

        // Clean up old entries (older than 2 seconds)
        recentPickups.entrySet().removeIf(entry -> (currentTime - entry.getValue()) > 2000);

        // Log the pickup
        Nightcore.getInstance().getQueueManager().addTask(() -> FileLogger.logItemPickup(
                player.getName().getString(),
                itemType,
                amount,
                world,
                x, y, z
        ));
    }

    /**
     * Logs item drops by owner; there is no Config switch for this handler.
     */
    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (PauseManager.isPaused()) {
            return;
        }

        // An item coming back with a chunk read from disk was logged when it was dropped.
        if (!(event.getEntity() instanceof ItemEntity itemEntity) || event.loadedFromDisk()) {
            return;
        }

        // Try to find which player dropped this item
        if (itemEntity.getOwner() instanceof ServerPlayer player) {
            // Uses the translation key, not the display name that pickups log.
            String itemType = itemEntity.getItem().getDescriptionId();
            int amount = itemEntity.getItem().getCount();
            String world = player.level().dimension().location().toString();

            // The item's coordinates are read when the task runs, not when it joined the level.
            Nightcore.getInstance().getQueueManager().addTask(() ->
                    FileLogger.log("item_drops", player.getName().getString(),
                            String.format("Dropped %dx %s at [%s: %.2f, %.2f, %.2f]",
                                    amount,
                                    itemType,
                                    world,
                                    itemEntity.getX(),
                                    itemEntity.getY(),
                                    itemEntity.getZ()
                            )));
        }
    }

    /**
     * Logs player commands and, if enabled, commands from any other source, after removing
     * filtered command names.
     */
    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        if (PauseManager.isPaused()) {
            return;
        }

        if (!Config.LOG_COMMANDS.get()) return;

        // Check if queue manager is initialized
        if (Nightcore.getInstance().getQueueManager() == null) {
            return;
        }

        // The full raw input string, including any arguments, is what gets logged.
        String command = event.getParseResults().getReader().getString();

        // Check command filter
        boolean shouldFilter = false;
        // The name is the first space-separated token with every slash removed; for "/tp Steve" it
        // is "tp", which a filter entry "TP" matches because the comparison ignores case.
        String commandName = command.split(" ")[0].replace("/", "");
        for (String filtered : Config.COMMAND_FILTER.get()) {
            if (commandName.equalsIgnoreCase(filtered)) {
                shouldFilter = true;
                break;
            }
        }
        if (shouldFilter) return;

        // Any source without a ServerPlayer entity, including command blocks and non-player
        // entities, falls to the console branch.
        if (event.getParseResults().getContext().getSource().getEntity() instanceof ServerPlayer player) {
            // Player command
            Nightcore.getInstance().getQueueManager().addTask(() -> FileLogger.logCommand(
                    player.getName().getString(),
                    command
            ));
        } else if (Config.LOG_CONSOLE_COMMANDS.get()) {
            // Non-player command source
            Nightcore.getInstance().getQueueManager().addTask(() -> FileLogger.logConsoleCommand(
                    command,
                    "CONSOLE" // Source is console
            ));
        }
    }

    /**
     * Runs every tick for every player, so work here is kept to a map lookup and a hash unless
     * something changed.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (PauseManager.isPaused()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Check for chunk movement for ChunkEntryLogger
        ChunkPos currentChunk = player.chunkPosition();
        ChunkPos lastChunk = playerChunkPositions.get(player.getUUID());

        // A missing entry, as after a login while paused or with sessions off, counts as entering
        // the current chunk.
        if (lastChunk == null || !lastChunk.equals(currentChunk)) {
            playerChunkPositions.put(player.getUUID(), currentChunk);

            // Log chunk entry
            ChunkEntryLogger.logChunkEntry(player);
        }

        long currentHash = computeInventoryHash(player);
        // put returns the old hash, so the first tick for a player only stores a value and logs
        // nothing.
        Long previousHash = playerInventoryHashes.put(player.getUUID(), currentHash);
        // The boxed previous value is unboxed here, so this is a numeric comparison of the two
        // longs.
        if (previousHash != null && previousHash != currentHash) {
            String world = player.level().dimension().location().toString();
            double x = player.getX();
            double y = player.getY();
            double z = player.getZ();
            // The snapshot is built now because the inventory can keep changing before the task
            // runs.
            String snapshot = buildInventorySnapshot(player);
            Nightcore.getInstance().getQueueManager().addTask(() ->
                    FileLogger.logInventory(player.getName().getString(), world, x, y, z, snapshot));
        }
    }

    /**
     * Handles pause bookkeeping first, then logs the session start and seeds per-player tracking.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Called before the pause check so it runs for every login, paused or not.
        PauseManager.handlePlayerLogin(player);

        if (PauseManager.isPaused()) {
            return;
        }

        if (!Config.LOG_SESSIONS.get()) return;

        // Initialize chunk tracking; the login chunk counts as entered, as on a first tick
        playerChunkPositions.put(player.getUUID(), player.chunkPosition());
        ChunkEntryLogger.logChunkEntry(player);
        playerDimensions.put(player.getUUID(), player.level().dimension().location().toString());
        // Seeding the hash here lets a change between login and the first tick be logged.
        playerInventoryHashes.put(player.getUUID(), computeInventoryHash(player));

        // Position and dimension are read when the task runs.
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();

                if (storage != null) {
                    storage.appendPlayerSession(new BinaryStorageManager.PlayerSessionRecord(
                            player.getUUID().toString(),
                            player.getName().getString(),
                            "LOGIN",
                            System.currentTimeMillis(),
                            player.getX(), player.getY(), player.getZ(),
                            player.level().dimension().location().toString()
                    ));
                }
                FileLogger.logSession(
                        player.getName().getString(),
                        "LOGIN",
                        player.level().dimension().location().toString(),
                        player.getX(), player.getY(), player.getZ()
                );
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log player login", e);
            }
        });
    }

    /**
     * Pause bookkeeping and map cleanup run before the pause check, so entries are dropped even
     * while paused.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        PauseManager.handlePlayerLogout(player);

        // Remove from chunk tracking
        playerChunkPositions.remove(player.getUUID());
        playerDimensions.remove(player.getUUID());
        playerInventoryHashes.remove(player.getUUID());

        if (PauseManager.isPaused()) {
            return;
        }

        // These copies are used both by the inventory log and by the logout session record.
        String world = player.level().dimension().location().toString();
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        String snapshot = buildInventorySnapshot(player);
        // The final inventory snapshot is logged whatever LOG_SESSIONS says.
        Nightcore.getInstance().getQueueManager().addTask(() ->
                FileLogger.logInventory(player.getName().getString(), world, x, y, z, snapshot));

        // Save player inventory
        InventoryManager.savePlayerInventory(player);

        if (!Config.LOG_SESSIONS.get()) return;

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();

                if (storage != null) {
                    storage.appendPlayerSession(new BinaryStorageManager.PlayerSessionRecord(
                            player.getUUID().toString(),
                            player.getName().getString(),
                            "LOGOUT",
                            System.currentTimeMillis(),
                            x, y, z,
                            world
                    ));
                }
                FileLogger.logSession(
                        player.getName().getString(),
                        "LOGOUT",
                        world,
                        x, y, z
                );
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log player logout", e);
            }
        });
    }

    @SubscribeEvent
    public void onChat(ServerChatEvent event) {
        if (PauseManager.isPaused()) {
            return;
        }

        if (!Config.LOG_CHAT.get()) return;

        // The message text is read now; only the player's name is read in the task.
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();

        Nightcore.getInstance().getQueueManager().addTask(() -> FileLogger.logChat(
                player.getName().getString(),
                message
        ));
    }

    /**
     * Right-click events fire once per hand, so only the main-hand one is handled.
     */
    @SubscribeEvent
    public void onPlayerInteractBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (PauseManager.isPaused()) {
            return;
        }

        // Only process main hand to avoid double-processing
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        BlockPos pos = event.getPos();

        // Check if player is in inspect mode
        if (InspectCommand.isInspecting(player)) {
            event.setCanceled(true); // Cancel the actual interaction
            InspectCommand.inspectBlock(player, pos);
            return;
        }

        if (!Config.LOG_INTERACTIONS.get()) return;

        // The block at the clicked position is read now, before the interaction can change it.
        String blockType = player.level().getBlockState(pos).getBlock().getName().getString();
        String world = player.level().dimension().location().toString();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();

                if (storage != null) {
                    storage.appendBlockInteraction(new BinaryStorageManager.BlockInteractionRecord(
                            player.getUUID().toString(),
                            player.getName().getString(),
                            blockType,
                            world,
                            pos.getX(), pos.getY(), pos.getZ(),
                            System.currentTimeMillis()
                    ));
                }
                FileLogger.logInteraction(
                        player.getName().getString(),
                        blockType,
                        world,
                        pos.getX(), pos.getY(), pos.getZ()
                );
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log block interaction", e);
            }
        });
    }

    /**
     * Handles right-clicks on entities the same way as on blocks: inspect first, then logging.
     */
    @SubscribeEvent
    public void onPlayerInteractEntity(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (PauseManager.isPaused()) {
            return;
        }

        // Only main hand to avoid double-processing
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        Entity target = event.getTarget();

        // Check if player is in inspect mode
        if (InspectCommand.isInspecting(player)) {
            event.setCanceled(true); // Cancel the actual interaction

            // Player targets get a player inspection; every other entity gets the general one.
            if (target instanceof ServerPlayer targetPlayer) {
                InspectCommand.inspectPlayer(player, targetPlayer);
            } else {
                InspectCommand.inspectEntity(player, target);
            }
            return;
        }

        if (!Config.LOG_INTERACTIONS.get()) return;

        String entityType = target.getType().toString();
        String world = player.level().dimension().location().toString();
        // The target's coordinates are copied now because the entity can move or vanish before the
        // task runs.
        double x = target.getX(), y = target.getY(), z = target.getZ();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();

                if (storage != null) {
                    storage.appendEntityInteraction(new BinaryStorageManager.EntityInteractionRecord(
                            player.getUUID().toString(),
                            player.getName().getString(),
                            entityType,
                            "INTERACT",
                            world,
                            x, y, z,
                            System.currentTimeMillis()
                    ));
                }
                FileLogger.log("entity_interactions",
                        player.getName().getString(),
                        String.format("Interacted with %s at [%s: %.2f, %.2f, %.2f]",
                                entityType, world, x, y, z)
                );
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log entity interaction", e);
            }
        });
    }

    /**
     * Logs the opened menu's type and a snapshot of its slots; no Config switch gates it.
     */
    @SubscribeEvent
    public void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (PauseManager.isPaused()) {
            return;
        }

        AbstractContainerMenu container = event.getContainer();

        // Container detection - check for common container types
        String containerType = container.getClass().getSimpleName();
        BlockPos pos = null;
        String world = player.level().dimension().location().toString();

        // Check for various container types (vanilla + common modded)
        if (container instanceof ChestMenu) {
            containerType = "Chest";
            // In every branch the recorded position is the player's own block position.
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
            // Check for modded container indicators in class name
            String className = container.getClass().getSimpleName().toLowerCase();
            // Matched on the lowercased class name; a class named IronChestMenu becomes "Chest
            // (Modded: IronChestMenu)".
            if (className.contains("chest")) {
                containerType = "Chest (Modded: " + container.getClass().getSimpleName() + ")";
                pos = player.blockPosition();
            } else if (className.contains("barrel") || className.contains("crate") ||
                    className.contains("storage") || className.contains("container")) {
                containerType = "Container (Modded: " + container.getClass().getSimpleName() + ")";
                pos = player.blockPosition();
            }
        }

        // Skip player inventory
        if (container instanceof InventoryMenu) {
            return;
        }

        // pos is null for unrecognized classes, and then the player's position is used.
        BlockPos finalPos = pos != null ? pos : player.blockPosition();
        String finalContainerType = containerType;

        // Slots are read when the task runs, not at open time. A menu's slot list includes the
        // player's inventory, so a 27-slot chest menu has 63 slots, 27 to 62 being the player's.
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                // Take snapshot of container contents
                StringBuilder contents = new StringBuilder();
                int itemCount = 0;

                for (int i = 0; i < container.slots.size(); i++) {
                    Slot slot = container.getSlot(i);
                    ItemStack stack = slot.getItem();
                    if (!stack.isEmpty()) {
                        if (itemCount > 0) contents.append(", ");
                        String itemName = stack.getItem().getDescription().getString();
                        int amount = stack.getCount();
                        // Each entry looks like "16x Cobblestone [Slot 3]", joined with commas.
                        contents.append(String.format("%dx %s [Slot %d]", amount, itemName, i));
                        itemCount++;
                    }
                }

                if (itemCount == 0) {
                    contents.append("Empty");
                }

                FileLogger.logContainerOpen(
                        player.getName().getString(),
                        finalContainerType,
                        world,
                        finalPos.getX(), finalPos.getY(), finalPos.getZ(),
                        contents.toString()
                );

                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();

                if (storage != null) {
                    // The action is "OPEN_" plus the label, such as OPEN_Chest; itemCount counts
                    // non-empty slots, so two full stacks give 2, not 128.
                    storage.appendContainerTransaction(new BinaryStorageManager.ContainerTransactionRecord(
                            player.getUUID().toString(),
                            player.getName().getString(),
                            "OPEN_" + finalContainerType,
                            itemCount + " items",
                            itemCount,
                            world,
                            finalPos.getX(), finalPos.getY(), finalPos.getZ(),
                            System.currentTimeMillis()
                    ));
                }
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log container open", e);
            }
        });
    }

    /**
     * Logs only ender chest closes, recognizing them by whether the menu's container is the
     * player's own ender chest inventory.
     */
    @SubscribeEvent
    public void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (PauseManager.isPaused()) {
            return;
        }

        if (!(event.getContainer() instanceof ChestMenu menu)) {
            return;
        }

        if (menu.getContainer() != player.getEnderChestInventory()) {
            return;
        }

        String world = player.level().dimension().location().toString();
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        // The snapshot is taken now, with the contents as the player left them.
        String snapshot = buildEnderChestSnapshot(player);
        Nightcore.getInstance().getQueueManager().addTask(() ->
                FileLogger.logEnderChest(player.getName().getString(), world, x, y, z, snapshot));
    }

    /**
     * Fires on any living death caused by a player, players included; there is no Config switch.
     * The three LivingDeathEvent handlers all receive the same event.
     */
    @SubscribeEvent
    public void onEntityKill(LivingDeathEvent event) {
        if (PauseManager.isPaused()) {
            return;
        }

        // The source's causing entity is used, so a kill by a player's arrow still counts as that
        // player's.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Entity entity = event.getEntity();
        String entityType = entity.getType().toString();
        String world = player.level().dimension().location().toString();

        // The victim's coordinates are read when the task runs.
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();

                if (storage != null) {
                    storage.appendEntityInteraction(new BinaryStorageManager.EntityInteractionRecord(
                            player.getUUID().toString(),
                            player.getName().getString(),
                            entityType,
                            "KILL",
                            world,
                            entity.getX(), entity.getY(), entity.getZ(),
                            System.currentTimeMillis()
                    ));
                }
                FileLogger.logEntityKill(
                        player.getName().getString(),
                        entityType,
                        world,
                        entity.getX(), entity.getY(), entity.getZ()
                );
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log entity kill", e);
            }
        });
    }

    /**
     * A player killed by another player is logged here and also as a kill by onEntityKill.
     */
    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        if (PauseManager.isPaused()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The death message is built now; the position is read when the task runs.
        String deathMessage = event.getSource().getLocalizedDeathMessage(player).getString();
        String world = player.level().dimension().location().toString();

        Nightcore.getInstance().getQueueManager().addTask(() ->
                FileLogger.log("player_deaths",
                        player.getName().getString(),
                        String.format("Died at [%s: %.2f, %.2f, %.2f] - %s",
                                world,
                                player.getX(),
                                player.getY(),
                                player.getZ(),
                                deathMessage
                        )));
    }

    /**
     * Keeps chunk tracking in step with a dimension change and logs the change if enabled.
     */
    @SubscribeEvent
    public void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (PauseManager.isPaused()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Log the dimension change for ChunkEntryLogger
        ChunkEntryLogger.logChunkEntry(player);
        playerChunkPositions.put(player.getUUID(), player.chunkPosition());

        if (Config.LOG_DIMENSIONS.get()) {
            String fromDimension = event.getFrom().location().toString();
            String toDimension = event.getTo().location().toString();

            Nightcore.getInstance().getQueueManager().addTask(() -> FileLogger.logDimensionChange(
                    player.getName().getString(),
                    fromDimension,
                    toDimension,
                    player.getX(), player.getY(), player.getZ()
            ));
        }

        // Stored whether or not dimension logging is on.
        playerDimensions.put(player.getUUID(), event.getTo().location().toString());
    }

    /**
     * Logs the respawn chunk and stores it so the next tick does not log it again.
     */
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (PauseManager.isPaused()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Update chunk tracking on respawn
        ChunkEntryLogger.logChunkEntry(player);
        playerChunkPositions.put(player.getUUID(), player.chunkPosition());
    }

    /**
     * Logs deaths of non-player entities when enabled, whatever killed them.
     */
    @SubscribeEvent
    public void onEntityDeath(LivingDeathEvent event) {
        if (PauseManager.isPaused()) {
            return;
        }

        if (!Config.LOG_ENTITY_DEATH.get()) return;

        Entity entity = event.getEntity();
        // Only log non-player entities
        if (entity instanceof ServerPlayer) return;

        String entityType = entity.getType().getDescription().getString();
        String world = entity.level().dimension().location().toString();
        // The damage source's message id is used as the cause.
        String cause = event.getSource().getMsgId();

        Nightcore.getInstance().getQueueManager().addTask(() -> FileLogger.logEntityDeath(
                entityType,
                world,
                entity.getX(), entity.getY(), entity.getZ(),
                cause
        ));
    }

    /**
     * Logs old and new game mode when enabled.
     */
    @SubscribeEvent
    public void onPlayerGameModeChange(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (PauseManager.isPaused()) {
            return;
        }

        if (!Config.LOG_GAME_MODE.get()) return;

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        String fromMode = event.getCurrentGameMode().getName();
        String toMode = event.getNewGameMode().getName();

        // Determine who changed it
        String changedBy = "UNKNOWN";
        // UNKNOWN is kept only when the player has no server reference; otherwise the affected
        // player's own name is recorded.
        if (player.getServer() != null) {
            changedBy = player.getName().getString();
        }

        String finalChangedBy = changedBy;
        Nightcore.getInstance().getQueueManager().addTask(() -> FileLogger.logGameModeChange(
                player.getName().getString(),
                fromMode,
                toMode,
                finalChangedBy
        ));
    }

    /**
     * Folds every inventory slot, armour and off-hand included, into a long with multiplier 31,
     * using slot index, registry id, count and the stack's hashCode. Overflow wraps silently, and
     * equal results count as no change. A single empty slot 0 gives 31^4 = 923521.
     */
    private long computeInventoryHash(ServerPlayer player) {
        long hash = 1;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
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
     * Lists each non-empty slot on its own line, such as "Slot 0: 64x minecraft:stone", or a
     * single Empty line; lines end with the platform separator.
     */
    private String buildInventorySnapshot(ServerPlayer player) {
        StringBuilder builder = new StringBuilder();
        int itemCount = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                builder.append(String.format("Slot %d: %dx %s", i, stack.getCount(), itemId));
                builder.append(System.lineSeparator());
                itemCount++;
            }
        }
        if (itemCount == 0) {
            builder.append("Empty").append(System.lineSeparator());
        }
        return builder.toString();
    }

    /**
     * Same format as buildInventorySnapshot, applied to the ender chest's slots.
     */
    private String buildEnderChestSnapshot(ServerPlayer player) {
        StringBuilder builder = new StringBuilder();
        int itemCount = 0;
        for (int i = 0; i < player.getEnderChestInventory().getContainerSize(); i++) {
            ItemStack stack = player.getEnderChestInventory().getItem(i);
            if (!stack.isEmpty()) {
                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                builder.append(String.format("Slot %d: %dx %s", i, stack.getCount(), itemId));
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
