/*
 * Prints the current configuration values to the command source, and no setting is changed. Values
 * are read from the Config entries as each line is built. Three groups are shown: numeric limits
 * and intervals, on and off logging switches shown as Enabled or Disabled, and a closing note with
 * a fixed config path. The result is 1 after all lines are sent, or 0 if any step throws.
 */
package net.drameto.essential_core.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.drameto.essential_core.Config;
import net.drameto.essential_core.Essentialcore;

public class ReloadCommand {
    public static int reload(CommandSourceStack source) {
        try {
            // This command just informs the user about the current configuration.
            
            source.sendSuccess(() -> Component.literal("§a§l[EssentialCore]§r §aConfiguration status:"), true);
            source.sendSuccess(() -> Component.literal("§7========================================"), false);
            
            source.sendSuccess(() -> Component.literal("§6General Settings:"), false);
            // Each supplier calls get on its config entry when sendSuccess evaluates it, so the
            // value shown is whatever the entry holds at that moment.
            source.sendSuccess(() -> Component.literal("§7  - Max Player Inventories: §f" + Config.MAX_PLAYER_INVENTORIES.get()), false);
            source.sendSuccess(() -> Component.literal("§7  - Max Chunk Backups: §f" + Config.MAX_CHUNK_BACKUPS.get()), false);
            source.sendSuccess(() -> Component.literal("§7  - Inventory Save Hours: §f" + Config.INVENTORY_SAVE_HOURS.get()), false);
            source.sendSuccess(() -> Component.literal("§7  - Chunk Save Hours: §f" + Config.CHUNK_SAVE_HOURS.get()), false);
            source.sendSuccess(() -> Component.literal("§7  - Queue Thread Count: §f" + Config.QUEUE_THREAD_COUNT.get()), false);
            source.sendSuccess(() -> Component.literal("§7  - Max Log File Size (MB): §f" + Config.MAX_LOG_FILE_SIZE_MB.get()), false);
            
            source.sendSuccess(() -> Component.literal(""), false);
            source.sendSuccess(() -> Component.literal("§6Logging Settings:"), false);
            // Booleans are shown as a colored word: green Enabled for true and red Disabled for
            // false.
            source.sendSuccess(() -> Component.literal("§7  - Block Break: " + (Config.LOG_BLOCK_BREAK.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() -> Component.literal("§7  - Block Place: " + (Config.LOG_BLOCK_PLACE.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() -> Component.literal("§7  - Interactions: " + (Config.LOG_INTERACTIONS.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() -> Component.literal("§7  - Containers: " + (Config.LOG_CONTAINERS.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() -> Component.literal("§7  - Chat: " + (Config.LOG_CHAT.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() -> Component.literal("§7  - Commands: " + (Config.LOG_COMMANDS.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() -> Component.literal("§7  - Sessions: " + (Config.LOG_SESSIONS.get() ? "§aEnabled" : "§cDisabled")), false);
            
            source.sendSuccess(() -> Component.literal("§7========================================"), false);
            source.sendSuccess(() -> Component.literal("§eNote: Config file reloads automatically on change!"), false);
            // The path is a fixed literal and is not read from the config loader.
            source.sendSuccess(() -> Component.literal("§eFile location: §fconfig/essential-core/config.toml"), false);
            
            // getTextName gives the name of the console or player for the log entry.
            Essentialcore.LOGGER.info("Configuration displayed to {}", source.getTextName());
            return 1;
        } catch (Exception e) {
            // If a config getter throws partway through, the lines already sent stay in chat. This
            // failure message follows them and the result is 0.
            source.sendFailure(Component.literal("§c§l[EssentialCore]§r §cFailed to display configuration: " + e.getMessage()));
            Essentialcore.LOGGER.error("Failed to display configuration", e);
            return 0;
        }
    }
}
