/*
 * Reloads nothing: it reads the current values from Config and sends them to the command source as
 * a status listing, then logs who asked. Only the first header line is sent with the broadcast
 * flag set to true. Any exception while building the listing is caught, reported to the source and
 * logged, and the method returns 0.
 */
package net.drameto.nightcore.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;

/**
 * Holds no state; the only entry point is the static reload method.
 */
public class ReloadCommand {

    /**
     * Despite its name, the method sends a snapshot of the settings and changes nothing.
     */
    public static int reload(CommandSourceStack source) {
        // Messages sent before an exception stay in chat, so a failure leaves a partial listing
        // followed by the error.
        try {
            // Show the current configuration values
            source.sendSuccess(() -> Component.literal("§a§l[EssentialCore]§r §aConfiguration status:"), true);
            // The same separator line closes the listing after the logging settings.
            source.sendSuccess(() -> Component.literal("\u00a77\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
            
            // General Settings
            source.sendSuccess(() -> Component.literal("§6General Settings:"), false);
            // Each setting is read with .get() when its message is built, so the listing shows the
            // values Config holds at that moment.
            source.sendSuccess(() -> Component.literal("§7  - Max Player Inventories: §f" + Config.MAX_PLAYER_INVENTORIES.get()), false);
            source.sendSuccess(() -> Component.literal("§7  - Max Chunk Backups: §f" + Config.MAX_CHUNK_BACKUPS.get()), false);
            source.sendSuccess(() -> Component.literal("§7  - Inventory Save Hours: §f" + Config.INVENTORY_SAVE_HOURS.get()), false);
            source.sendSuccess(() -> Component.literal("§7  - Chunk Save Hours: §f" + Config.CHUNK_SAVE_HOURS.get()), false);
            source.sendSuccess(() -> Component.literal("§7  - Queue Thread Count: §f" + Config.QUEUE_THREAD_COUNT.get()), false);
            // The size shown is the configured number, which the label marks as megabytes.
            source.sendSuccess(() -> Component.literal("§7  - Max Log File Size (MB): §f" + Config.MAX_LOG_FILE_SIZE_MB.get()), false);
            
            // An empty literal sends a blank line between the two groups.
            source.sendSuccess(() -> Component.literal(""), false);
            
            // Logging Settings
            source.sendSuccess(() -> Component.literal("§6Logging Settings:"), false);
            // Each boolean setting is shown in green as Enabled when true and in red as Disabled
            // when false.
            source.sendSuccess(() -> Component.literal("§7  - Block Break: " + (Config.LOG_BLOCK_BREAK.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() -> Component.literal("§7  - Block Place: " + (Config.LOG_BLOCK_PLACE.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() -> Component.literal("§7  - Interactions: " + (Config.LOG_INTERACTIONS.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() -> Component.literal("§7  - Containers: " + (Config.LOG_CONTAINERS.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() -> Component.literal("§7  - Chat: " + (Config.LOG_CHAT.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() -> Component.literal("§7  - Commands: " + (Config.LOG_COMMANDS.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() -> Component.literal("§7  - Sessions: " + (Config.LOG_SESSIONS.get() ? "§aEnabled" : "§cDisabled")), false);
            
            source.sendSuccess(() -> Component.literal("\u00a77\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
            // These two lines are fixed text; nothing here watches or reads the file.
            source.sendSuccess(() -> Component.literal("§eNote: Config file reloads automatically on change!"), false);
            source.sendSuccess(() -> Component.literal("§eFile location: §fconfig/essential-core/config.toml"), false);
            
            // getTextName gives the source's display name, so the log also names the console when
            // it is the caller.
            Nightcore.LOGGER.info("Configuration displayed to {}", source.getTextName());
            // Returns 1 once every line is sent.
            return 1;
        } catch (Exception e) {
            // The failure message includes the exception message so the caller sees why the
            // listing stopped.
            source.sendFailure(Component.literal("§c§l[EssentialCore]§r §cFailed to display configuration: " + e.getMessage()));
            Nightcore.LOGGER.error("Failed to display configuration", e);
            // Returns 0 so the command is reported as failed.
            return 0;
        }
    }
}
