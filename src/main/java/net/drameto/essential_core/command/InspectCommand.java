/*
 * Gives players an inspect mode and prints paged history for a block position, for a player's
 * block actions or for an entity type's interactions in a world. Each inspect method checks the
 * pause flag and sends its header at once. It then queues a task that counts matching records,
 * fetches one page from the flat-file store and formats the lines, and hands the sending back to
 * the server thread. A non-empty page ends with clickable previous/next controls that rerun an
 * /ecore inspect command with the adjacent page number. The inspected target is also recorded per
 * inspector. Inspect mode itself is a shared in-memory set of player UUIDs that toggleInspect
 * flips and isInspecting reads.
 */
package net.drameto.essential_core.command;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.drameto.essential_core.Essentialcore;
import net.drameto.essential_core.pause.PauseManager;
import net.drameto.essential_core.storage.FlatFileStore;

public class InspectCommand {
    /**
     * Players currently in inspect mode, keyed by UUID; membership lives only in memory and
     * changes only through toggleInspect.
     */
    private static final Set<UUID> inspectMode = new HashSet<>();
    /**
     * SimpleDateFormat is not thread-safe, so each thread that formats timestamps (queued tasks
     * included) gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Page size for every listing; with 13 matching records the pages hold 6, 6 and 1 entries.
     */
    private static final int ACTIONS_PER_PAGE = 6;
    /**
     * Last inspection per inspector that produced a non-empty page, overwritten by each later one.
     */
    private static final Map<UUID, InspectionData> lastInspections = new HashMap<>();
    
    private enum InspectionType {
        BLOCK, PLAYER, ENTITY
    }
    
    /**
     * Only the field that matches type is filled: blockPos for BLOCK, playerUuid for PLAYER,
     * entityType for ENTITY; the rest stay null.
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
    
    /**
     * Returns 1 when the mode was flipped and 0 when refused, either because the core is paused or
     * because the source is not a player.
     */
    public static int toggleInspect(CommandSourceStack source) {
        if (PauseManager.isPaused()) {
            source.sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return 0;
        }
        
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players!"));
            return 0;
        }
        
        UUID playerUuid = player.getUUID();
        
        // The same call both enables and disables, so running it twice restores the starting
        // state.
        if (inspectMode.contains(playerUuid)) {
            inspectMode.remove(playerUuid);
            source.sendSuccess(() -> Component.literal("§cInspect mode disabled!"), false);
        } else {
            inspectMode.add(playerUuid);
            source.sendSuccess(() -> Component.literal("§aInspect mode enabled! Click on blocks, entities, or players to inspect."), false);
        }
        
        return 1;
    }
    
    public static boolean isInspecting(ServerPlayer player) {
        return inspectMode.contains(player.getUUID());
    }
    
    /**
     * Entry point for a first inspection, which always shows page 1.
     */
    public static void inspectBlock(ServerPlayer player, BlockPos pos) {
        inspectBlock(player, pos, 1);
    }
    
    public static void inspectBlock(ServerPlayer player, BlockPos pos, int page) {
        if (PauseManager.isPaused()) {
            player.sendSystemMessage(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return;
        }

        // The level is captured here so the queued task can reach the server to send results back.
        ServerLevel level = player.level();
        player.sendSystemMessage(Component.literal("§6§l===== Block Inspection ====="));
        player.sendSystemMessage(Component.literal("§ePosition: §f" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()));

        // World id and position are read before queuing, so the lookup uses the world the player
        // was in at click time.
        String world = player.level().dimension().identifier().toString();
        // Counting, the page lookup and formatting run as a queued task so the caller does not
        // wait on file reads; no chat message is sent from inside it directly.
        Essentialcore.getInstance().getQueueManager().addTask(() -> {
            try {
                FlatFileStore store = Essentialcore.getInstance().getDataStore();
                int totalActions = store.countBlockHistory(world, pos.getX(), pos.getY(), pos.getZ());
                // Ceiling division gives the page count, e.g. 13 actions / 6 = 2.17, which becomes
                // 3 pages; 0 actions gives 0 pages.
                int totalPages = (int) Math.ceil((double) totalActions / ACTIONS_PER_PAGE);
                List<FlatFileStore.BlockHistoryEntry> entries = store.getBlockHistoryPage(world, pos.getX(), pos.getY(), pos.getZ(), page, ACTIONS_PER_PAGE);
                List<String> results = new ArrayList<>();
                for (FlatFileStore.BlockHistoryEntry entry : entries) {
                    // Timestamps are epoch milliseconds rendered in the server's default time
                    // zone.
                    String date = DATE_FORMAT.get().format(new Date(entry.timestamp));
                    results.add(String.format("§7[%s] §f%s §e%s §f%s", date, entry.playerName, entry.actionType, entry.blockType));
                }

                int currentPage = page;
                // Messages and the shared lastInspections map are touched only from this
                // server-thread callback.
                level.getServer().execute(() -> {
                    // An empty page from the store, for whatever reason, is reported as no
                    // history, with no page controls and no record in lastInspections.
                    if (results.isEmpty()) {
                        player.sendSystemMessage(Component.literal("§7No history found for this block."));
                    } else {
                        player.sendSystemMessage(Component.literal(String.format("§6Actions (Page %d/%d - Total: %d):", currentPage, totalPages, totalActions)));
                        for (String result : results) {
                            player.sendSystemMessage(Component.literal(result));
                        }
                        
                        // Adicionar controles de paginação
                        Component pagination = createPaginationControls(currentPage, totalPages, 
                            String.format("/ecore inspect block %d %d %d", pos.getX(), pos.getY(), pos.getZ()));
                        // The controls rerun "/ecore inspect block x y z" with a page number
                        // appended, so the page command must accept that form.
                        player.sendSystemMessage(pagination);
                        
                        lastInspections.put(player.getUUID(), new InspectionData(InspectionType.BLOCK, pos, null, null));
                    }
                });
            } catch (Exception e) {
                // Only failures in the queued work land here; the user gets a generic error line
                // on the server thread and the details go to the log.
                Essentialcore.LOGGER.error("Failed to inspect block", e);
                level.getServer().execute(() -> player.sendSystemMessage(Component.literal("§cError retrieving block data!")));
            }
        });
    }

    public static void inspectPlayer(ServerPlayer inspector, ServerPlayer target) {
        inspectPlayer(inspector, target, 1);
    }
    
    /**
     * Lists the target's block actions across all worlds, as the count and page are looked up by
     * UUID string only.
     */
    public static void inspectPlayer(ServerPlayer inspector, ServerPlayer target, int page) {
        if (PauseManager.isPaused()) {
            inspector.sendSystemMessage(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return;
        }

        ServerLevel level = inspector.level();
        inspector.sendSystemMessage(Component.literal("§6§l===== Player Inspection ====="));
        inspector.sendSystemMessage(Component.literal("§ePlayer: §f" + target.getName().getString()));
        Essentialcore.getInstance().getQueueManager().addTask(() -> {
            try {
                FlatFileStore store = Essentialcore.getInstance().getDataStore();
                int totalActions = store.countPlayerBlockActions(target.getUUID().toString());
                int totalPages = (int) Math.ceil((double) totalActions / ACTIONS_PER_PAGE);
                List<FlatFileStore.PlayerActionEntry> pageEntries = store.getPlayerBlockActionsPage(target.getUUID().toString(), page, ACTIONS_PER_PAGE);

                List<String> actions = new ArrayList<>();
                for (FlatFileStore.PlayerActionEntry entry : pageEntries) {
                    String date = DATE_FORMAT.get().format(new Date(entry.timestamp));
                    actions.add(String.format("§7[%s] §e%s §f%s", date, entry.actionType, entry.blockType));
                }
                
                int currentPage = page;
                level.getServer().execute(() -> {
                    // The header is sent before the empty check, so with no actions it reads "Page
                    // 1/0 - Total: 0" followed by the no-actions line.
                    inspector.sendSystemMessage(Component.literal(String.format("§6Recent block actions (Page %d/%d - Total: %d):", currentPage, totalPages, totalActions)));
                    if (actions.isEmpty()) {
                        inspector.sendSystemMessage(Component.literal("§7No actions found."));
                    } else {
                        for (String action : actions) {
                            inspector.sendSystemMessage(Component.literal(action));
                        }
                        
                        // Adicionar controles de paginação
                        Component pagination = createPaginationControls(currentPage, totalPages, 
                            String.format("/ecore inspect player %s", target.getName().getString()));
                        inspector.sendSystemMessage(pagination);
                        
                        lastInspections.put(inspector.getUUID(), new InspectionData(InspectionType.PLAYER, null, target.getUUID().toString(), null));
                    }
                });
            } catch (Exception e) {
                Essentialcore.LOGGER.error("Failed to inspect player", e);
                level.getServer().execute(() -> inspector.sendSystemMessage(Component.literal("§cError retrieving player data!")));
            }
        });
    }

    public static void inspectEntity(ServerPlayer inspector, Entity target) {
        inspectEntity(inspector, target, 1);
    }
    
    /**
     * Prints the entity's display name and its position to two decimals, then lists history for
     * its whole type rather than for this single entity.
     */
    public static void inspectEntity(ServerPlayer inspector, Entity target, int page) {
        if (PauseManager.isPaused()) {
            inspector.sendSystemMessage(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return;
        }

        inspector.sendSystemMessage(Component.literal("§6§l===== Entity Inspection ====="));
        inspector.sendSystemMessage(Component.literal("§eEntity Type: §f" + target.getType().getDescription().getString()));
        inspector.sendSystemMessage(Component.literal("§ePosition: §f" + String.format("%.2f, %.2f, %.2f", target.getX(), target.getY(), target.getZ())));

        // The type's toString() is the lookup key, and it is also the argument written into the
        // page-control command.
        inspectEntityType(inspector, target.getType().toString(), page);
    }

    /**
     * One page of the interactions with an entity type in the inspector's world; serves the
     * right-click and the page controls ("inspect entity <type> <page>").
     */
    public static void inspectEntityType(ServerPlayer inspector, String entityType, int page) {
        // The pause check is repeated here because page controls call this method directly without
        // going through inspectEntity.
        if (PauseManager.isPaused()) {
            inspector.sendSystemMessage(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
            return;
        }

        ServerLevel level = inspector.level();
        // The world comes from the inspector, so interactions are looked up in the dimension the
        // inspector is standing in.
        String world = inspector.level().dimension().identifier().toString();
        Essentialcore.getInstance().getQueueManager().addTask(() -> {
            try {
                FlatFileStore store = Essentialcore.getInstance().getDataStore();
                // Interactions are counted by type and world together, so the same type in another
                // dimension is not included.
                int totalActions = store.countEntityInteractions(entityType, world);
                int totalPages = (int) Math.ceil((double) totalActions / ACTIONS_PER_PAGE);
                List<FlatFileStore.EntityInteractionEntry> resultsPage = store.getEntityInteractionsPage(entityType, world, page, ACTIONS_PER_PAGE);
                List<String> results = new ArrayList<>();
                for (FlatFileStore.EntityInteractionEntry entry : resultsPage) {
                    String date = DATE_FORMAT.get().format(new Date(entry.timestamp));
                    results.add(String.format("§7[%s] §f%s §e%s", date, entry.playerName, entry.action));
                }

                int currentPage = page;
                level.getServer().execute(() -> {
                    if (results.isEmpty()) {
                        inspector.sendSystemMessage(Component.literal("§7No interactions found with this entity type."));
                    } else {
                        inspector.sendSystemMessage(Component.literal(String.format("§6Interactions (Page %d/%d - Total: %d):", currentPage, totalPages, totalActions)));
                        for (String result : results) {
                            inspector.sendSystemMessage(Component.literal(result));
                        }
                        
                        // Adicionar controles de paginação
                        Component pagination = createPaginationControls(currentPage, totalPages, 
                            String.format("/ecore inspect entity %s", entityType));
                        inspector.sendSystemMessage(pagination);
                        
                        // Stores the type string, matching what the page controls pass back.
                        lastInspections.put(inspector.getUUID(), new InspectionData(InspectionType.ENTITY, null, null, entityType));
                    }
                });
            } catch (Exception e) {
                Essentialcore.LOGGER.error("Failed to inspect entity", e);
                level.getServer().execute(() -> inspector.sendSystemMessage(Component.literal("§cError retrieving entity data!")));
            }
        });
    }
    
    /**
     * Builds one chat line of the form "previous | next". A side is active, with a click command
     * and hover text, only when that page exists; otherwise it is shown in dark grey with no click
     * action. With totalPages 0 or 1 both sides are grey.
     */
    private static Component createPaginationControls(int currentPage, int totalPages, String baseCommand) {
        // The base is typed as Component, which has no append, so each step calls copy() to get a
        // mutable component before appending.
        Component pagination = Component.literal("");
        
        // Botão página anterior
        if (currentPage > 1) {
            Component prev = Component.literal("§a§l<< Anterior")
                .setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent.RunCommand(baseCommand + " " + (currentPage - 1)))
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal("§7Clique para ir a pagina anterior"))));
            pagination = pagination.copy().append(prev);
        } else {
            pagination = pagination.copy().append(Component.literal("§8§l<< Anterior"));
        }
        
        // The separator is always present, whether or not either side is clickable.
        pagination = pagination.copy().append(Component.literal("  §7|  "));
        
        // Botão próxima página
        if (currentPage < totalPages) {
            Component next = Component.literal("§a§lProximo >>")
                .setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent.RunCommand(baseCommand + " " + (currentPage + 1)))
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal("§7Clique para ir a proxima pagina"))));
            pagination = pagination.copy().append(next);
        } else {
            pagination = pagination.copy().append(Component.literal("§8§lProximo >>"));
        }
        
        return pagination;
    }
}
