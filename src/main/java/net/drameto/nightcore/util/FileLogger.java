/*
 * Appends timestamped lines to text files under config/essential-core, with one folder per
 * category and player and one file per day. A file rolls over to numbered files once it reaches 5
 * MB. The static block creates the events and server-events folders when the class loads. log()
 * builds the folder path, picks the file through getVersionedLogFile, and opens, appends to and
 * closes the file on each call. The typed helpers only format a message and pass a category to
 * log(), while logInventory and logEnderChest write multi-line snapshots themselves.
 */
package net.drameto.nightcore.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.drameto.nightcore.Nightcore;

public class FileLogger {

    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final File BASE_FOLDER = new File("config/essential-core");
    private static final File EVENTS_FOLDER = new File(BASE_FOLDER, "events");
    private static final File SERVER_EVENTS_FOLDER = new File(BASE_FOLDER, "server-events");

    /**
     * SimpleDateFormat is not thread-safe, so each calling thread gets its own instance through
     * ThreadLocal.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd-MM-yyyy"));
    private static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss"));

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; the product fits in int before it widens to long.
     */
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024;

    static {
        // mkdirs also creates BASE_FOLDER. The message is logged only when the folder was missing
        // and creation succeeded.
        if (!EVENTS_FOLDER.exists() && EVENTS_FOLDER.mkdirs()) {
            Nightcore.LOGGER.info("Created events folder at: {}", EVENTS_FOLDER.getAbsolutePath());
        }

        if (!SERVER_EVENTS_FOLDER.exists() && SERVER_EVENTS_FOLDER.mkdirs()) {
            Nightcore.LOGGER.info("Created server events folder at: {}", SERVER_EVENTS_FOLDER.getAbsolutePath());
        }
    }

    public static void log(String category, String playerName, String message) {
        String date = DATE_FORMAT.get().format(new Date());
        String time = TIME_FORMAT.get().format(new Date());

        // The category "server_events" writes straight into server-events/<player>/ with no
        // category subfolder. Every other category goes to events/<category>/<player>/, so logChat
        // writes under events/chat/<player>/.
        File rootFolder = "server_events".equals(category) ? SERVER_EVENTS_FOLDER : EVENTS_FOLDER;
        File categoryFolder = "server_events".equals(category) ? rootFolder : new File(rootFolder, category);

        // mkdirs results are ignored; if creation fails, the FileWriter open below throws
        // IOException, which is logged.
        if (!categoryFolder.exists()) {
            categoryFolder.mkdirs();
        }

        File playerFolder = new File(categoryFolder, playerName);
        if (!playerFolder.exists()) {
            playerFolder.mkdirs();
        }

        File logFile = getVersionedLogFile(playerFolder, date);

        // Append mode with the default charset. The file is opened and closed on every call, so
        // nothing stays buffered between calls.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            // %n ends each entry with the platform line separator.
            writer.write(String.format("[%s] %s%n", time, message));
        } catch (IOException e) {
            // Write failures are only logged and never reach the caller.
            Nightcore.LOGGER.error("Failed to write to log file: " + logFile.getName(), e);
        }
    }

    // Rolls over to date_vN.log files once the day's log reaches MAX_FILE_SIZE.
    private static File getVersionedLogFile(File playerFolder, String date) {
        // When date.log has 5,242,880 bytes or more, the search tries date_v2.log, date_v3.log and
        // so on, and returns the first file that is missing or under the limit. No _v1 file is
        // ever used.
        File baseFile = new File(playerFolder, date + ".log");

        // A file just under the limit is still chosen, so one write can push it past 5 MB.
        if (!baseFile.exists() || baseFile.length() < MAX_FILE_SIZE) {
            return baseFile;
        }

        int version = 2;
        File versionedFile;

        do {
            versionedFile = new File(playerFolder, date + "_v" + version + ".log");
            if (!versionedFile.exists() || versionedFile.length() < MAX_FILE_SIZE) {
                return versionedFile;
            }
            version++;
        } while (version < 100);

        return versionedFile;
    }

    public static void logBlockBreak(String playerName, String world, int x, int y, int z, String blockType) {
        log("block_break", playerName,
                String.format("Broke %s at [%s: %d, %d, %d]", blockType, world, x, y, z));
    }

    public static void logBlockPlace(String playerName, String world, int x, int y, int z, String blockType) {
        log("block_place", playerName,
                String.format("Placed %s at [%s: %d, %d, %d]", blockType, world, x, y, z));
    }

    public static void logChat(String playerName, String message) {
        log("chat", playerName, message);
    }

    public static void logCommand(String playerName, String command) {
        log("commands", playerName, command);
    }

    public static void logSession(String playerName, String action, String world, double x, double y, double z) {
        log("sessions", playerName,
                String.format("%s at [%s: %.2f, %.2f, %.2f]", action, world, x, y, z));
    }

    public static void logInteraction(String playerName, String target, String world, double x, double y, double z) {
        log("interactions", playerName,
                String.format("Interacted with %s at [%s: %.2f, %.2f, %.2f]", target, world, x, y, z));
    }

    public static void logEntityKill(String playerName, String entityType, String world, double x, double y, double z) {
        log("entity_kills", playerName,
                String.format("Killed %s at [%s: %.2f, %.2f, %.2f]", entityType, world, x, y, z));
    }

    /**
     * The %n inside the message puts the contents on a second, indented line under the same
     * timestamp.
     */
    public static void logContainerOpen(String playerName, String containerType, String world, int x, int y, int z, String inventoryContents) {
        String message = String.format("Opened %s at [%s: %d, %d, %d]%n    Contents: %s",
                containerType, world, x, y, z, inventoryContents);
        log("containers", playerName, message);
    }

    public static void logDimensionChange(String playerName, String fromDimension, String toDimension, double x, double y, double z) {
        log("dimensions", playerName,
                String.format("Changed dimension from %s to %s at [%.2f, %.2f, %.2f]", fromDimension, toDimension, x, y, z));
    }

    public static void logGameModeChange(String playerName, String fromMode, String toMode, String changedBy) {
        log("game_mode", playerName,
                String.format("Game mode changed from %s to %s by %s", fromMode, toMode, changedBy));
    }

    /**
     * Entity deaths have no player, so they go under the fixed folder name SERVER.
     */
    public static void logEntityDeath(String entityType, String world, double x, double y, double z, String cause) {
        log("entity_death", "SERVER",
                String.format("%s died at [%s: %.2f, %.2f, %.2f] - Cause: %s", entityType, world, x, y, z, cause));
    }

    public static void logItemPickup(String playerName, String itemType, int amount, String world, double x, double y, double z) {
        log("item_pickups", playerName,
                String.format("Picked up %dx %s at [%s: %.2f, %.2f, %.2f]", amount, itemType, world, x, y, z));
    }

    /**
     * Writes a header line, then the snapshot, then separator lines. The endsWith check adds a
     * newline only when the snapshot lacks a trailing line separator, so each entry ends with
     * exactly two blank lines.
     */
    public static void logInventory(String playerName, String world, double x, double y, double z, String inventorySnapshot) {
        String date = DATE_FORMAT.get().format(new Date());
        String time = TIME_FORMAT.get().format(new Date());

        // Bypasses log() and always writes under events/inventory/<player>/, with the same daily
        // rollover.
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
            writer.write(String.format("[%s] Inventory at [%s: %.2f, %.2f, %.2f]%n",
                    time, world, x, y, z));
            writer.write(inventorySnapshot);
            if (!inventorySnapshot.endsWith(System.lineSeparator())) {
                writer.newLine();
            }
            writer.newLine();
            writer.newLine();
        } catch (IOException e) {
            Nightcore.LOGGER.error("Failed to write to log file: " + logFile.getName(), e);
        }
    }

    /**
     * Same layout and separators as logInventory, but under events/enderchest/<player>/.
     */
    public static void logEnderChest(String playerName, String world, double x, double y, double z, String enderChestSnapshot) {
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
            writer.write(String.format("[%s] EnderChest at [%s: %.2f, %.2f, %.2f]%n",
                    time, world, x, y, z));
            writer.write(enderChestSnapshot);
            if (!enderChestSnapshot.endsWith(System.lineSeparator())) {
                writer.newLine();
            }
            writer.newLine();
            writer.newLine();
        } catch (IOException e) {
            Nightcore.LOGGER.error("Failed to write to log file: " + logFile.getName(), e);
        }
    }

    /**
     * Console commands are filed under events/console_commands/CONSOLE/, and the executor appears
     * in the message.
     */
    public static void logConsoleCommand(String command, String executor) {
        log("console_commands", "CONSOLE", String.format("Command executed by %s: %s", executor, command));
    }

    /**
     * Both lifecycle entries go to server-events/SERVER/ through the server_events branch in
     * log().
     */
    public static void logServerStart() {
        log("server_events", "SERVER", "Server started");
    }

    public static void logServerStop() {
        log("server_events", "SERVER", "Server stopped");
    }

}
