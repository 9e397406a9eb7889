/*
 * Lists a player's stored inventory backups to the requesting player as chat lines with clickable
 * restore buttons. The pause and sender checks run first, on the calling thread. The name lookup
 * and backup fetch then run as a task handed to the queue manager. Every message from that task is
 * sent through the server's execute, which runs it on the server thread. Each line's button runs
 * the rollback player command with that backup's number, so RollbackCommand does the restore
 * rather than this class.
 */
package net.drameto.essential_core.command;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.drameto.essential_core.Essentialcore;
import net.drameto.essential_core.data.InventoryManager;
import net.drameto.essential_core.pause.PauseManager;

public class PlayerCommand {
    public static int showPlayerBackups(CommandSourceStack source, String playerName) {
    if (PauseManager.isPaused()) {
        source.sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
        return 0;
    }
    
    // Results go to the inspecting player rather than to the source, so console and other
    // non-entity callers are refused.
    if (!(source.getEntity() instanceof ServerPlayer inspector)) {
        source.sendFailure(Component.literal("§cThis command can only be used by players!"));
        return 0;
    }
    
    // The level is captured here so the queued task can reach the server through it.
    ServerLevel level = inspector.level();
    inspector.sendSystemMessage(Component.literal("§e\u00e2\u0152\u203a Loading backups for player: §6" + playerName + "§e..."));
    
    // The command returns 1 as soon as the task is queued. A missing player, an empty list or an
    // error is only reported later, in chat.
    Essentialcore.getInstance().getQueueManager().addTask(() -> {
        try {
            // The data store is checked inside the task, so the check happens when the task runs
            // rather than when the command was typed.
            if (Essentialcore.getInstance().getDataStore() == null) {
                level.getServer().execute(() -> 
                    inspector.sendSystemMessage(Component.literal("§cStorage not ready.")));
                return;
            }
            
            // Find player UUID by name
            String playerUuid = Essentialcore.getInstance().getDataStore().findPlayerUuidByName(playerName);
            // The name is resolved through the data store rather than the online player list. A
            // null UUID ends the task with the not-found message and no header.
            if (playerUuid == null) {
                level.getServer().execute(() -> 
                    inspector.sendSystemMessage(Component.literal("§cNo backups found for player: " + playerName)));
                return;
            }
            
            // Get player backups
            List<InventoryManager.InventoryBackup> backups = 
                InventoryManager.getPlayerInventories(playerUuid);
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            // Send initial header
            level.getServer().execute(() -> {
                inspector.sendSystemMessage(Component.literal("§8§m================================"));
                inspector.sendSystemMessage(Component.literal("§6§lPlayer Inventory Backups: §e" + playerName));
                inspector.sendSystemMessage(Component.literal("§7Last 20 backups:"));
                inspector.sendSystemMessage(Component.literal(""));
            });
            
            // Send each backup info
            int count = 0;
            // Loop values are copied into finals so that each scheduled message keeps its own
            // backup's data. With three backups, the player gets the header, then three entry
            // lines each followed by a blank line, then Total backups: 3.
            for (InventoryManager.InventoryBackup backup : backups) {
                count++;
                final String world = backup.world;
                final String dateStr = sdf.format(new Date(backup.timestamp));
                final int backupNumber = backup.backupNumber;
                
                // The button embeds playerName and backupNumber as given. For example, name
                // Builder and backup 4 produce /ecore rollback player Builder 4.
                level.getServer().execute(() -> {
                    // Create info line
                    Component backupEntry = Component.literal(
                        String.format("§a#%d §7[%s] §f%s", 
                            backupNumber, 
                            dateStr,
                            world
                        )
                    );
                    
                    // Create clickable restore button
                    Component restoreButton = Component.literal(" §8[§e... Restore§8]")
                        .setStyle(Style.EMPTY
                            .withClickEvent(new ClickEvent.RunCommand(
                                "/ecore rollback player " + playerName + " " + backupNumber
                            ))
                            .withHoverEvent(new HoverEvent.ShowText(
                                Component.literal("§eClick to restore this backup\n§7This will restore the player's inventory\n§7including items, XP, health, and hunger")
                            ))
                        );
                    
                    // Send combined message
                    inspector.sendSystemMessage(backupEntry.copy().append(restoreButton));
                    inspector.sendSystemMessage(Component.literal(""));
                });
            }
            
            // Send footer
            int finalCount = count;
            level.getServer().execute(() -> {
                // An empty list still produces the header, followed by the not-found line instead
                // of a total.
                if (finalCount == 0) {
                    inspector.sendSystemMessage(Component.literal("§cNo backups found for player: " + playerName));
                } else {
                    inspector.sendSystemMessage(Component.literal("§7Total backups: §e" + finalCount));
                }
                inspector.sendSystemMessage(Component.literal("§8§m================================"));
            });
            
        } catch (Exception e) {
            // An exception from anywhere in the task is logged with its stack trace and reported
            // to the inspector with its message only.
            Essentialcore.LOGGER.error("Failed to load player backups", e);
            level.getServer().execute(() -> 
                inspector.sendSystemMessage(Component.literal("§cFailed to load player backups: " + e.getMessage())));
        }
    });
    
    return 1;
}
}
