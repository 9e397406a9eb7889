/*
 * Appends timestamped plain-text event lines to per-category, per-player daily files under
 * config/essential-core, rolling to numbered versions once a day's file reaches 5 MB. Typed
 * helpers format a message and route it through log. log picks the folder, creates missing
 * directories, and opens the file in append mode on each call. Inventory and ender chest snapshots
 * use their own writers to add multi-line blocks. Every write is skipped while the global pause is
 * on, and I/O errors are logged, not thrown.
 */
package net.drameto.essential_core.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.drameto.essential_core.Essentialcore;
import net.drameto.essential_core.pause.PauseManager;

public class FileLogger {
    private static final File BASE_FOLDER = new File("config/essential-core");
    private static final File EVENTS_FOLDER = new File(BASE_FOLDER, "events");
    private static final File SERVER_EVENTS_FOLDER = new File(BASE_FOLDER, "server-events");
    /**
     * Each thread gets its own formatter, since a SimpleDateFormat instance must not be shared
     * across threads.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd-MM-yyyy"));
    private static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss"));
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, computed as int and widened to long.
     */
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024; // 5MB

    static {
        // Runs once when the class loads and creates only the two root folders. Category and
        // player folders are created lazily by the log methods, and a failed mkdirs is ignored.
        if (!EVENTS_FOLDER.exists()) {
            if (EVENTS_FOLDER.mkdirs()) {
                Essentialcore.LOGGER.info("Created events folder at: {}", EVENTS_FOLDER.getAbsolutePath());
            }
        }
        if (!SERVER_EVENTS_FOLDER.exists()) {
            if (SERVER_EVENTS_FOLDER.mkdirs()) {
                Essentialcore.LOGGER.info("Created server events folder at: {}", SERVER_EVENTS_FOLDER.getAbsolutePath());
            }
        }
    }

    public static void log(String category, String playerName, String message) {
        if (PauseManager.isPaused()) {
            return;
        }
        // The date string names the daily file, while the time string prefixes each line.
        String date = DATE_FORMAT.get().format(new Date());
        String time = TIME_FORMAT.get().format(new Date());
        // "server_events" is the only category written directly into the server-events root, with
        // no category subfolder, so its files end up in server-events/SERVER. Every other category
        // goes to events/<category>/<player>.
        File rootFolder = "server_events".equals(category) ? SERVER_EVENTS_FOLDER : EVENTS_FOLDER;

        // Create category folder (e.g., block_break, chat, sessions)
        File categoryFolder = "server_events".equals(category) ? rootFolder : new File(rootFolder, category);
        if (!categoryFolder.exists()) {
            categoryFolder.mkdirs();
        }

        // Create player folder inside category
        File playerFolder = new File(categoryFolder, playerName);
        if (!playerFolder.exists()) {
            playerFolder.mkdirs();
        }

        // Get the appropriate log file (current or next version)
        File logFile = getVersionedLogFile(playerFolder, date);

        // The file is opened in append mode and closed per call by try-with-resources, so each
        // line is written out before the method returns.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            writer.write(String.format("[%s] %s%n", time, message));
        } catch (IOException e) {
            Essentialcore.LOGGER.error("Failed to write to log file: " + logFile.getName(), e);
        }
    }

    /**
     * Returns the first usable file in the order date.log, date_v2.log, date_v3.log and so on,
     * where a missing file counts as usable. For example, a 6 MB base file and a 3 MB _v2 returns
     * _v2, and a full base and full _v2 with no _v3 returns _v3. Size is checked before writing,
     * so the last entry can push a file past 5 MB.
     */
    private static File getVersionedLogFile(File playerFolder, String date) {
        // Try the base file first (e.g., dd-MM-yyyy.log)
        File baseFile = new File(playerFolder, date + ".log");

        // If base file doesn't exist or is under the size limit, use it
        if (!baseFile.exists() || baseFile.length() < MAX_FILE_SIZE) {
            return baseFile;
        }

        // Base file exists and is too large, find the next version
        int version = 2;
        while (true) {
            File versionedFile = new File(playerFolder, date + "_v" + version + ".log");
            if (!versionedFile.exists() || versionedFile.length() < MAX_FILE_SIZE) {
                return versionedFile;
            }
            version++;

            // Safety check to prevent infinite loop
            if (version >= 100) {
                return versionedFile;
            }
        }
    }

    public static void logBlockBreak(String playerName, String world, int x, int y, int z, String blockType) {
        log("block_break", playerName, String.format("Broke %s at [%s: %d, %d, %d]",
                blockType, world, x, y, z));
    }

    public static void logBlockPlace(String playerName, String world, int x, int y, int z, String blockType) {
        log("block_place", playerName, String.format("Placed %s at [%s: %d, %d, %d]",
                blockType, world, x, y, z));
    }

    public static void logChat(String playerName, String message) {
        log("chat", playerName, message);
    }

    public static void logCommand(String playerName, String command) {
        log("commands", playerName, command);
    }

    public static void logSession(String playerName, String action, String world, double x, double y, double z) {
        log("sessions", playerName, String.format("%s at [%s: %.2f, %.2f, %.2f]",
                action, world, x, y, z));
    }

    public static void logInteraction(String playerName, String target, String world, double x, double y, double z) {
        log("interactions", playerName, String.format("Interacted with %s at [%s: %.2f, %.2f, %.2f]",
                target, world, x, y, z));
    }

    public static void logEntityKill(String playerName, String entityType, String world, double x, double y, double z) {
        log("entity_kills", playerName, String.format("Killed %s at [%s: %.2f, %.2f, %.2f]",
                entityType, world, x, y, z));
    }

    /**
     * The %n puts the contents on a second line, indented by four spaces, within the same
     * timestamped entry.
     */
    public static void logContainerOpen(String playerName, String containerType, String world, int x, int y, int z, String inventoryContents) {
        String message = String.format("Opened %s at [%s: %d, %d, %d]%n    Contents: %s",
                containerType, world, x, y, z, inventoryContents);
        log("containers", playerName, message);
    }

    public static void logDimensionChange(String playerName, String fromDimension, String toDimension, double x, double y, double z) {
        log("dimensions", playerName, String.format("Changed dimension from %s to %s at [%.2f, %.2f, %.2f]",
                fromDimension, toDimension, x, y, z));
    }

    public static void logGameModeChange(String playerName, String fromMode, String toMode, String changedBy) {
        log("game_mode", playerName, String.format("Game mode changed from %s to %s by %s",
                fromMode, toMode, changedBy));
    }

    public static void logEntityDeath(String entityType, String world, double x, double y, double z, String cause) {
        // Entity deaths have no player, so they are filed under the fixed "SERVER" player folder.
        log("entity_death", "SERVER", String.format("%s died at [%s: %.2f, %.2f, %.2f] - Cause: %s",
                entityType, world, x, y, z, cause));
    }

    public static void logItemPickup(String playerName, String itemType, int amount, String world, double x, double y, double z) {
        log("item_pickups", playerName, String.format("Picked up %dx %s at [%s: %.2f, %.2f, %.2f]",
                amount, itemType, world, x, y, z));
    }

    /**
     * Uses the same folder layout as log but is fixed to the inventory category, and writes a
     * header line followed by the raw snapshot block.
     */
    public static void logInventory(String playerName, String world, double x, double y, double z, String inventorySnapshot) {
        if (PauseManager.isPaused()) {
            return;
        }
        String date = DATE_FORMAT.get().format(new Date());
        String time = TIME_FORMAT.get().format(new Date());

        File categoryFolder = new File(EVENTS_FOLDER, "inventory");
        if (!categoryFolder.exists()) {
            categoryFolder.mkdirs();
        }

        File playerFolder = new File(categoryFolder, playerName);
        if (!playerFolder.exists()) {
            playerFolder.mkdirs();
        }

        File logFile = getVersionedLogFile(playerFolder, date);

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            writer.write(String.format("[%s] Inventory at [%s: %.2f, %.2f, %.2f]%n", time, world, x, y, z));
            writer.write(inventorySnapshot);
            // Makes the snapshot end with a line break before the two blank lines that separate
            // entries. The check uses the platform line separator.
            if (!inventorySnapshot.endsWith(System.lineSeparator())) {
                writer.newLine();
            }
            writer.newLine();
            writer.newLine();
        } catch (IOException e) {
            Essentialcore.LOGGER.error("Failed to write to log file: " + logFile.getName(), e);
        }
    }

    /**
     * Mirrors logInventory exactly, except that it writes to the enderchest category with an
     * EnderChest header.
     */
    public static void logEnderChest(String playerName, String world, double x, double y, double z, String enderChestSnapshot) {
        if (PauseManager.isPaused()) {
            return;
        }
        String date = DATE_FORMAT.get().format(new Date());
        String time = TIME_FORMAT.get().format(new Date());

        File categoryFolder = new File(EVENTS_FOLDER, "enderchest");
        if (!categoryFolder.exists()) {
            categoryFolder.mkdirs();
        }

        File playerFolder = new File(categoryFolder, playerName);
        if (!playerFolder.exists()) {
            playerFolder.mkdirs();
        }

        File logFile = getVersionedLogFile(playerFolder, date);

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            writer.write(String.format("[%s] EnderChest at [%s: %.2f, %.2f, %.2f]%n", time, world, x, y, z));
            writer.write(enderChestSnapshot);
            if (!enderChestSnapshot.endsWith(System.lineSeparator())) {
                writer.newLine();
            }
            writer.newLine();
            writer.newLine();
        } catch (IOException e) {
            Essentialcore.LOGGER.error("Failed to write to log file: " + logFile.getName(), e);
        }
    }

    public static void logConsoleCommand(String command, String executor) {
        // Console commands are filed under the fixed "CONSOLE" folder, and the executor appears
        // only in the message text.
        log("console_commands", "CONSOLE", String.format("Command executed by %s: %s",
                executor, command));
    }

    public static void logServerStart() {
        // The "server_events" category routes this entry to server-events/SERVER rather than into
        // the events tree.
        log("server_events", "SERVER", "Server started");
    }

    public static void logServerStop() {
        log("server_events", "SERVER", "Server stopped");
    }
}
