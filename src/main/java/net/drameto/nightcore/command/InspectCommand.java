/*
 * Serves the inspect feature: a per-player toggle marks who is in inspect mode, and each inspect
 * method prints a header at once, queues a storage query on the plugin's task queue, formats up to
 * six entries per page off the server thread, and hands the finished lines back to the server
 * thread with server.execute for sending. Every non-empty listing ends with clickable
 * previous/next controls that rerun an /ecore inspect command with the neighbouring page number.
 * While PauseManager reports a pause, toggling fails and isInspecting answers false, but the
 * stored toggles are kept.
 */
package net.drameto.nightcore.command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.storage.BinaryStorageManager;
import net.drameto.nightcore.util.PauseManager;

public class InspectCommand {
    /**
     * UUIDs of players who have turned inspect mode on; an entry stays until the same player
     * toggles again, and pausing does not clear it.
     */
    private static final Set<UUID> inspectMode = new HashSet<>();
    /**
     * Formats in the JVM default time zone. Block, player and entity listings share this pattern,
     * with one formatter for each thread.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Page size for all three listings and for the page-count arithmetic; changing it also changes
     * which entries a given page number shows.
     */
    private static final int ACTIONS_PER_PAGE = 6;
    /**
     * Last listing shown to each inspector, keyed by inspector UUID; it is written on the server
     * thread and only when a page had at least one entry, so an empty page leaves the previous
     * record in place.
     */
    private static final Map<UUID, InspectionData> lastInspections = new HashMap<>();

    /**
     * Returns 1 when the toggle flipped and 0 when paused or when the source is not a player, such
     * as the console.
     */
    public static int toggleInspect(CommandSourceStack source) {
        if (PauseManager.isPaused()) {
            source.sendFailure(Component.literal("§cEssential Core is paused."));
            return 0;
        }

        if (source.getEntity() instanceof ServerPlayer player) {
            UUID playerUuid = player.getUUID();

            // Flips membership, so a second call from the same player turns the mode off again.
            if (inspectMode.contains(playerUuid)) {
                inspectMode.remove(playerUuid);
                source.sendSuccess(() -> Component.literal("§cInspect mode disabled!"), false);
            } else {
                inspectMode.add(playerUuid);
                source.sendSuccess(() -> Component.literal("§aInspect mode enabled! Click on blocks, entities, or players to inspect."), false);
            }
            return 1;
        }

        source.sendFailure(Component.literal("This command can only be used by players!"));
        return 0;
    }

    /**
     * Checks the pause first, so a paused core hides inspect mode without forgetting who had it
     * on.
     */
    public static boolean isInspecting(ServerPlayer player) {
        if (PauseManager.isPaused()) {
            return false;
        }
        return inspectMode.contains(player.getUUID());
    }

    /**
     * Shows page 1.
     */
    public static void inspectBlock(ServerPlayer player, BlockPos pos) {
        inspectBlock(player, pos, 1);
    }

    public static void inspectBlock(ServerPlayer player, BlockPos pos, int page) {
        // Header lines go out at once on the caller's thread, before the lookup runs, so they
        // appear even when storage is absent and nothing else follows.
        player.sendSystemMessage(Component.literal("§6§l===== Block Inspection ====="));
        player.sendSystemMessage(Component.literal("§ePosition: §f" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()));

        // Dimension id is read here on the calling thread and captured by the queued task; storage
        // is queried with this string together with the coordinates.
        String world = player.level().dimension().location().toString();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
                // Without a storage manager the task ends silently, and the player sees only the
                // header.
                if (storage == null) return;

                // Asks storage for one page of this position's history plus the total count across
                // all pages.
                var history = storage.getBlockHistory(world, pos.getX(), pos.getY(), pos.getZ(), page, ACTIONS_PER_PAGE);
                
                int totalActions = history.totalCount();
                // Rounds up so a partial last page counts: 13 actions give ceil(13 / 6.0) = 3
                // pages, 12 give 2, and 0 give 0.
                int totalPages = (int) Math.ceil((double) totalActions / ACTIONS_PER_PAGE);
                
                List<String> results = new ArrayList<>();
                for (var entry : history.entries()) {
                    // Each worker thread reuses its own formatter, since SimpleDateFormat keeps
                    // mutable state; timestamps are epoch milliseconds as Date expects.
                    String date = DATE_FORMAT.get().format(new Date(entry.timestamp()));
                    results.add(String.format("§7[%s] §f%s §e%s §f%s",
                        date,
                        entry.playerName(),
                        entry.actionType(),
                        entry.blockType()));
                }

                int currentPage = page;
                // Chat output and the lastInspections update happen on the server thread; the
                // strings were built beforehand, so no storage work runs there.
                player.server.execute(() -> {
                    // A page past the end also has no entries, so asking for page 9 of 3 prints
                    // the same no-history line as a block with no history at all.
                    if (results.isEmpty()) {
                        player.sendSystemMessage(Component.literal("§7No history found for this block."));
                    } else {
                        player.sendSystemMessage(Component.literal(String.format("§6Actions (Page %d/%d - Total: %d):", 
                            currentPage, totalPages, totalActions)));
                        
                        for (String result : results) {
                            player.sendSystemMessage(Component.literal(result));
                        }

                        // The base command carries the coordinates and the controls append the
                        // page, e.g. '/ecore inspect block 10 64 -5 2' for the next page after
                        // page 1.
                        Component pagination = createPaginationControls(
                            currentPage, 
                            totalPages, 
                            String.format("/ecore inspect block %d %d %d", pos.getX(), pos.getY(), pos.getZ())
                        );
                        player.sendSystemMessage(pagination);

                        lastInspections.put(player.getUUID(), 
                            new InspectionData(InspectionType.BLOCK, pos, null, null));
                    }
                });
            } catch (Exception e) {
                // Any failure in the lookup or formatting is logged with its stack trace, and the
                // player gets a short generic error instead.
                Nightcore.LOGGER.error("Failed to inspect block", e);
                player.server.execute(() -> 
                    player.sendSystemMessage(Component.literal("§cError retrieving block data!")));
            }
        });
    }

    public static void inspectPlayer(ServerPlayer inspector, ServerPlayer target) {
        inspectPlayer(inspector, target, 1);
    }

    /**
     * Storage is queried by the target's UUID string, whereas the page controls rerun the command
     * with the target's current name.
     */
    public static void inspectPlayer(ServerPlayer inspector, ServerPlayer target, int page) {
        inspector.sendSystemMessage(Component.literal("§6§l===== Player Inspection ====="));
        inspector.sendSystemMessage(Component.literal("§ePlayer: §f" + target.getName().getString()));

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
                if (storage == null) return;

                var history = storage.getPlayerActions(target.getUUID().toString(), page, ACTIONS_PER_PAGE);
                
                int totalActions = history.totalCount();
                int totalPages = (int) Math.ceil((double) totalActions / ACTIONS_PER_PAGE);
                
                List<String> actions = new ArrayList<>();
                for (var entry : history.entries()) {
                    String date = DATE_FORMAT.get().format(new Date(entry.timestamp()));
                    actions.add(String.format("§7[%s] §e%s §f%s",
                        date,
                        entry.actionType(),
                        entry.blockType()));
                }

                int currentPage = page;
                inspector.server.execute(() -> {
                    // Unlike the block and entity listings, the page header is printed even when
                    // the page is empty, so page 5 of 3 shows 'Page 5/3' followed by 'No actions
                    // found.'
                    inspector.sendSystemMessage(Component.literal(String.format("§6Recent block actions (Page %d/%d - Total: %d):", 
                        currentPage, totalPages, totalActions)));
                    
                    if (actions.isEmpty()) {
                        inspector.sendSystemMessage(Component.literal("§7No actions found."));
                    } else {
                        for (String action : actions) {
                            inspector.sendSystemMessage(Component.literal(action));
                        }

                        Component pagination = createPaginationControls(
                            currentPage,
                            totalPages,
                            String.format("/ecore inspect player %s", target.getName().getString())
                        );
                        inspector.sendSystemMessage(pagination);

                        // Only the target UUID is stored; block position and entity type stay null
                        // for a player record.
                        lastInspections.put(inspector.getUUID(), 
                            new InspectionData(InspectionType.PLAYER, null, target.getUUID().toString(), null));
                    }
                });
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to inspect player", e);
                inspector.server.execute(() -> 
                    inspector.sendSystemMessage(Component.literal("§cError retrieving player data!")));
            }
        });
    }

    public static void inspectEntity(ServerPlayer inspector, Entity target) {
        inspectEntity(inspector, target, 1);
    }

    /**
     * Shows this entity's type name and its position to two decimals, then lists history for its
     * whole type rather than for this one entity.
     */
    public static void inspectEntity(ServerPlayer inspector, Entity target, int page) {
        inspector.sendSystemMessage(Component.literal("§6§l===== Entity Inspection ====="));
        inspector.sendSystemMessage(Component.literal("§eEntity Type: §f" + target.getType().getDescription().getString()));
        inspector.sendSystemMessage(Component.literal("§ePosition: §f" + String.format("%.2f, %.2f, %.2f", 
            target.getX(), target.getY(), target.getZ())));

        // The type's toString is used both as the storage key and inside the page command text.
        inspectEntityType(inspector, target.getType().toString(), page);
    }

    /**
     * One page of the interactions with an entity type in the inspector's world; serves the
     * right-click and the page controls ("inspect entity <type> <page>").
     */
    public static void inspectEntityType(ServerPlayer inspector, String entityType, int page) {
        // The world is the inspector's current dimension, so paging from another dimension lists
        // that dimension's interactions.
        String world = inspector.level().dimension().location().toString();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
                if (storage == null) return;

                // Entity history is filtered by type and world only; the rows show player and
                // action but no position.
                var history = storage.getEntityInteractions(entityType, world, page, ACTIONS_PER_PAGE);
                
                int totalActions = history.totalCount();
                int totalPages = (int) Math.ceil((double) totalActions / ACTIONS_PER_PAGE);
                
                List<String> results = new ArrayList<>();
                for (var entry : history.entries()) {
                    String date = DATE_FORMAT.get().format(new Date(entry.timestamp()));
                    results.add(String.format("§7[%s] §f%s §e%s",
                        date,
                        entry.playerName(),
                        entry.action()));
                }

                int currentPage = page;
                inspector.server.execute(() -> {
                    if (results.isEmpty()) {
                        inspector.sendSystemMessage(Component.literal("§7No interactions found with this entity type."));
                    } else {
                        inspector.sendSystemMessage(Component.literal(String.format("§6Interactions (Page %d/%d - Total: %d):", 
                            currentPage, totalPages, totalActions)));
                        
                        for (String result : results) {
                            inspector.sendSystemMessage(Component.literal(result));
                        }

                        Component pagination = createPaginationControls(
                            currentPage, 
                            totalPages, 
                            String.format("/ecore inspect entity %s", entityType)
                        );
                        inspector.sendSystemMessage(pagination);

                        // The record holds only the type string; position and player UUID stay
                        // null.
                        lastInspections.put(inspector.getUUID(), 
                            new InspectionData(InspectionType.ENTITY, null, null, entityType));
                    }
                });
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to inspect entity", e);
                inspector.server.execute(() -> 
                    inspector.sendSystemMessage(Component.literal("§cError retrieving entity data!")));
            }
        });
    }

    /**
     * Builds one chat line '« Anterior  |  Próximo »' where each half is a clickable green link or
     * a grey inert label. Page 1 of 3 gives a grey previous label and a next link running
     * baseCommand + ' 2'; page 3 of 3 gives a previous link to page 2 and a grey next label; with
     * totalPages 0 both halves are grey.
     */
    private static Component createPaginationControls(int currentPage, int totalPages, String baseCommand) {
        Component pagination = Component.literal("");

        if (currentPage > 1) {
            Component prev = Component.literal("§a§l« Anterior")
                .setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, 
                        baseCommand + " " + (currentPage - 1)))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                        Component.literal("§7Clique para ir à página anterior"))));
            // pagination is typed as Component, which has no append, so copy() yields a
            // MutableComponent to append to, and the copy is reassigned so the line keeps growing.
            pagination = pagination.copy().append(prev);
        } else {
            pagination = pagination.copy().append(Component.literal("§8§l« Anterior"));
        }

        pagination = pagination.copy().append(Component.literal("  §7|  "));

        // currentPage is compared only with totalPages, so a page at or beyond the end never
        // offers a next link.
        if (currentPage < totalPages) {
            Component next = Component.literal("§a§lPróximo »")
                .setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, 
                        baseCommand + " " + (currentPage + 1)))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                        Component.literal("§7Clique para ir à próxima página"))));
            pagination = pagination.copy().append(next);
        } else {
            pagination = pagination.copy().append(Component.literal("§8§lPróximo »"));
        }

        return pagination;
    }

    /**
     * Kind of listing recorded in InspectionData.
     */
    private enum InspectionType {
        BLOCK, PLAYER, ENTITY
    }

    /**
     * Record of the last listing an inspector saw; only the field matching type is filled and the
     * other two are null.
     */
    private static class InspectionData {
        InspectionType type;
        BlockPos blockPos;
        String playerUuid;
        String entityType;

        InspectionData(InspectionType type, BlockPos blockPos, String playerUuid, String entityType) {
            this.type = type;
            this.blockPos = blockPos;
            this.playerUuid = playerUuid;
            this.entityType = entityType;
        }
    }
}
