/*
 * Shows a named player's stored inventory backups to the calling player, at most 20 entries, each
 * with a clickable button that runs "/ecore rollback player <name> <number>". The command call
 * only sends a loading line and adds a task to Nightcore's queue manager, then returns 1 at once.
 * That task finds the player's UUID in BinaryStorageManager and reads the backups from
 * InventoryManager. It sends every chat line through inspector.server.execute, in the order
 * header, one task per entry, then footer. Callers that are not players get a failure and 0.
 */
package net.drameto.nightcore.command;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.data.InventoryManager;
import net.drameto.nightcore.storage.BinaryStorageManager;

/**
 * Holds no state; everything the queued task needs is captured from the method's parameters.
 */
public class PlayerCommand {

    /**
     * The return value only says whether the task was queued; not-found and error cases are
     * reported later by chat, after 1 has already been returned.
     */
    public static int showPlayerBackups(CommandSourceStack source, String playerName) {
        if (source.getEntity() instanceof ServerPlayer inspector) {
            // Send initial message
            inspector.sendSystemMessage(Component.literal(
                "§e⌛ Loading backups for player: §6" + playerName + "§e..."
            ));
            
            // Load the backups as a queued task
            Nightcore.getInstance().getQueueManager().addTask(() -> {
                try {
                    BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
                    // With no storage manager the task stops after one message, and no header or
                    // footer is sent.
                    if (storage == null) {
                        inspector.server.execute(() -> 
                            inspector.sendSystemMessage(Component.literal("§cStorage not available."))
                        );
                        return;
                    }
                    
                    // Find player UUID by name
                    String playerUuid = storage.findPlayerUuidByName(playerName);
                    // An unknown name gets the same text as a known player with zero backups, so
                    // the two cases look the same to the caller.
                    if (playerUuid == null) {
                        inspector.server.execute(() -> 
                            inspector.sendSystemMessage(Component.literal("§cNo backups found for player: " + playerName))
                        );
                        return;
                    }
                    
                    // Get backups
                    List<InventoryManager.InventoryBackup> backups = 
                        InventoryManager.getPlayerInventories(playerUuid);
                    
                    // The formatter is used only inside this task's loop; each server-thread
                    // lambda captures the ready-made string, not the formatter.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    
                    // Build messages on server thread
                    inspector.server.execute(() -> {
                        // The same separator is sent again as the footer, framing the listing.
                        inspector.sendSystemMessage(Component.literal("\u00a78\u00a7m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
                        inspector.sendSystemMessage(Component.literal("§6§l⚑ Player Inventory Backups: §e" + playerName));
                        // The cap of 20 below matches the backup_number range 1..20 accepted
                        // by "rollback player".
                        inspector.sendSystemMessage(Component.literal("§7Last 20 backups:"));
                        // An empty literal gives a blank chat line between the header and the
                        // entries.
                        inspector.sendSystemMessage(Component.literal(""));
                    });
                    
                    // count goes up only for entries that are shown, so it ends as the smaller of
                    // the list size and 20; for example 35 backups give 20 entries and "Total
                    // backups: 20".
                    int count = 0;
                    for (InventoryManager.InventoryBackup backup : backups) {
                        // The first 20 in the order InventoryManager returns are kept, so the
                        // list's order decides which backups appear.
                        if (count >= 20) break;
                        count++;
                        
                        // The timestamp is read as milliseconds since the epoch and printed in the
                        // JVM's default time zone.
                        String dateStr = sdf.format(new Date(backup.timestamp));
                        // These fields are copied into locals so each server-thread lambda
                        // captures fixed values from its own loop pass.
                        int backupNumber = backup.backupNumber;
                        int finalItemCount = backup.itemCount;
                        String world = backup.world;
                        
                        // One server task per entry, each sending the entry and then a blank line.
                        inspector.server.execute(() -> {
                            Component backupEntry = Component.literal(String.format(
                                "§a#%d §7[%s] §f%s",
                                backupNumber,
                                dateStr,
                                world
                            ));
                            
                            // The leading newline puts the item count on a second line within the
                            // same chat message.
                            Component details = Component.literal(String.format(
                                "\n§7  Items in inventory: §f%d items",
                                finalItemCount
                            ));
                            
                            // Create clickable restore button
                            Component restoreButton = Component.literal(" §8[§e⟳ Restore§8]")
                                .setStyle(Style.EMPTY
                                    .withClickEvent(new ClickEvent(
                                        ClickEvent.Action.RUN_COMMAND,
                                        "/ecore rollback player " + playerName + " " + backupNumber
                                    ))
                                    .withHoverEvent(new HoverEvent(
                                        HoverEvent.Action.SHOW_TEXT,
                                        Component.literal("§eClick to restore this backup\n§7This will restore the player's inventory\n§7including items, XP, health, and hunger")
                                    ))
                                );
                            
                            // Entry, details and button are joined into one message, so the button
                            // follows the item count. The button's command always uses the "ecore"
                            // alias and the name as typed, whichever alias ran this command.
                            inspector.sendSystemMessage(backupEntry.copy()
                                .append(details)
                                .append(restoreButton));
                            
                            inspector.sendSystemMessage(Component.literal(""));
                        });
                    }
                    
                    // Copied into a final local so the footer lambda can capture it.
                    final int finalCount = count;
                    inspector.server.execute(() -> {
                        // Zero entries still print the header first and then this message, unlike
                        // the unknown-name case, which sends no header.
                        if (finalCount == 0) {
                            inspector.sendSystemMessage(Component.literal(
                                "§cNo backups found for player: " + playerName
                            ));
                        } else {
                            inspector.sendSystemMessage(Component.literal(
                                "§7Total backups: §e" + finalCount
                            ));
                        }
                        inspector.sendSystemMessage(Component.literal("\u00a78\u00a7m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
                    });
                    
                } catch (Exception e) {
                    // Any exception in the task is logged with its stack trace and reported to the
                    // inspector; lines already submitted before it are still sent.
                    Nightcore.LOGGER.error("Failed to load player backups", e);
                    inspector.server.execute(() ->
                        inspector.sendSystemMessage(Component.literal("§cFailed to load player backups: " + e.getMessage()))
                    );
                }
            });
            
            // Returned as soon as the task is queued, before any backup is read.
            return 1;
        } else {
            // Callers that are not players, such as the console, get this failure and 0 without
            // any task being queued.
            source.sendFailure(Component.literal("§cThis command can only be used by players!"));
            return 0;
        }
    }
}
