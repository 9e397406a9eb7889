/*
 * Defines the mod's server-side settings as one NeoForge config spec, built once in a static
 * initializer. A single shared builder groups the values into three TOML sections (general
 * settings, logging toggles, logging filters) by pushing and popping section names around each
 * group. Each public field is a typed handle that other code reads with get() at run time, as
 * Essentialcore does for the server start and stop toggles. SPEC is built only after every value
 * has been defined, so it holds all of them.
 */
package net.drameto.essential_core;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {
    /**
     * One builder is shared by all definitions. Each push() opens a section whose keys nest under
     * it until the matching pop(), so the order of the statements below sets the file's layout.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // General settings
    public static final ModConfigSpec.IntValue MAX_PLAYER_INVENTORIES;
    /**
     * Counted per chunk, 1 to 100, default 20.
     */
    public static final ModConfigSpec.IntValue MAX_CHUNK_BACKUPS;
    /**
     * Both save intervals are in hours, limited to 1..24 with a default of 3.
     */
    public static final ModConfigSpec.IntValue INVENTORY_SAVE_HOURS;
    public static final ModConfigSpec.IntValue CHUNK_SAVE_HOURS;
    /**
     * Limited to 1..16 threads, default 4.
     */
    public static final ModConfigSpec.IntValue QUEUE_THREAD_COUNT;

    // Data management
    public static final ModConfigSpec.IntValue MAX_LOG_FILE_SIZE_MB; // max size before creating a new version
    /**
     * Its lower bound is 1, so log retention cannot be switched off, unlike the two cleaning
     * settings below.
     */
    public static final ModConfigSpec.IntValue LOG_RETENTION_DAYS; // how many days of logs to keep
    /**
     * These two allow 0, which their descriptions define as never deleting; the range is 0..365,
     * default 7.
     */
    public static final ModConfigSpec.IntValue CLEANING_CHUNK_DAYS;
    public static final ModConfigSpec.IntValue CLEANING_INVENTORY_DAYS;

    // Logging toggles
    public static final ModConfigSpec.BooleanValue LOG_BLOCK_BREAK;
    /**
     * Every logging toggle defaults to true, so a new config file logs every listed category until
     * an entry is set to false.
     */
    public static final ModConfigSpec.BooleanValue LOG_BLOCK_PLACE;
    public static final ModConfigSpec.BooleanValue LOG_INTERACTIONS;
    public static final ModConfigSpec.BooleanValue LOG_CONTAINERS;
    public static final ModConfigSpec.BooleanValue LOG_CHAT;
    public static final ModConfigSpec.BooleanValue LOG_COMMANDS;
    public static final ModConfigSpec.BooleanValue LOG_SESSIONS;
    public static final ModConfigSpec.BooleanValue LOG_DIMENSIONS;
    public static final ModConfigSpec.BooleanValue LOG_GAME_MODE;
    public static final ModConfigSpec.BooleanValue LOG_ENTITY_DEATH;
    public static final ModConfigSpec.BooleanValue LOG_ITEM_PICKUPS;
    public static final ModConfigSpec.BooleanValue LOG_ENTITY_KILLS;
    public static final ModConfigSpec.BooleanValue LOG_CONSOLE_COMMANDS;
    public static final ModConfigSpec.BooleanValue LOG_SERVER_START;
    public static final ModConfigSpec.BooleanValue LOG_SERVER_STOP;

    // Logging filters
    public static final ModConfigSpec.ConfigValue<List<? extends String>> COMMAND_FILTER;
    /**
     * Each filter is a list of strings; the validator passed to defineList accepts only String
     * elements.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITIES_FILTER;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKS_FILTER;

    static {
        // General Settings
        BUILDER.push("General Settings");

        // Keys from here to the first pop() land under the "General Settings" section.
        MAX_PLAYER_INVENTORIES = BUILDER
                .comment("Maximum number of player inventory backups to keep (oldest will be deleted)")
                .defineInRange("maxPlayerInventories", 20, 1, 100);

        MAX_CHUNK_BACKUPS = BUILDER
                .comment("Maximum number of chunk backups to keep per chunk")
                .defineInRange("maxChunkBackups", 20, 1, 100);

        INVENTORY_SAVE_HOURS = BUILDER
                .comment("Hours between automatic inventory saves")
                .defineInRange("inventorySaveHours", 3, 1, 24);

        CHUNK_SAVE_HOURS = BUILDER
                .comment("Hours between automatic chunk saves")
                .defineInRange("chunkSaveHours", 3, 1, 24);

        QUEUE_THREAD_COUNT = BUILDER
                .comment("Number of threads for processing events")
                .defineInRange("queueThreadCount", 4, 1, 16);

        MAX_LOG_FILE_SIZE_MB = BUILDER
                .comment("Maximum size of log files in MB before creating a new version (v2, v3, etc.)")
                .defineInRange("maxLogFileSizeMB", 5, 1, 50);

        LOG_RETENTION_DAYS = BUILDER
                .comment("Number of days to retain logs before deletion")
                .defineInRange("logRetentionDays", 7, 1, 365);
        // The TOML key is "cleaningChunks", which differs from the field name; the file uses the
        // key.
        CLEANING_CHUNK_DAYS = BUILDER
                .comment("Number of days to retain chunk backups before deletion (0 = never delete)")
                .defineInRange("cleaningChunks", 7, 0, 365);

        CLEANING_INVENTORY_DAYS = BUILDER
                .comment("Number of days to retain player inventory backups before deletion (0 = never delete)")
                .defineInRange("cleaningInventory", 7, 0, 365);

        // Every push() needs a matching pop(); leaving one out would nest the next section's keys
        // inside this one.
        BUILDER.pop();

        // Logging Settings
        BUILDER.push("Logging Settings");

        // Opens "Logging Settings"; define(name, default) gives a boolean value whose default is
        // true.
        LOG_BLOCK_BREAK = BUILDER
                .comment("Log block breaking events")
                .define("logBlockBreak", true);

        LOG_BLOCK_PLACE = BUILDER
                .comment("Log block placement events")
                .define("logBlockPlace", true);

        LOG_INTERACTIONS = BUILDER
                .comment("Log player interactions")
                .define("logInteractions", true);

        LOG_CONTAINERS = BUILDER
                .comment("Log container openings with full inventory contents")
                .define("logContainers", true);

        LOG_CHAT = BUILDER
                .comment("Log chat messages")
                .define("logChat", true);

        LOG_COMMANDS = BUILDER
                .comment("Log commands")
                .define("logCommands", true);

        LOG_SESSIONS = BUILDER
                .comment("Log player sessions (login/logout)")
                .define("logSessions", true);

        LOG_DIMENSIONS = BUILDER
                .comment("Log dimension changes")
                .define("logDimensions", true);

        LOG_GAME_MODE = BUILDER
                .comment("Log game mode changes")
                .define("logGameMode", true);

        LOG_ENTITY_DEATH = BUILDER
                .comment("Log entity deaths")
                .define("logEntityDeath", true);

        LOG_ITEM_PICKUPS = BUILDER
                .comment("Log item pickups")
                .define("logItemPickups", true);

        LOG_ENTITY_KILLS = BUILDER
                .comment("Log entity kills by players")
                .define("logEntityKills", true);

        LOG_CONSOLE_COMMANDS = BUILDER
                .comment("Log commands executed from console")
                .define("logConsoleCommands", true);

        LOG_SERVER_START = BUILDER
                .comment("Log server start events")
                .define("logServerStart", true);

        LOG_SERVER_STOP = BUILDER
                .comment("Log server stop events")
                .define("logServerStop", true);

        // Closes "Logging Settings" before the filter section opens.
        BUILDER.pop();

        // Logging Filter
        BUILDER.push("Logging Filter");

        // The defaults list command names whose use is left out of the log for privacy; this
        // method works only on the names and never sees the arguments.
        COMMAND_FILTER = BUILDER
                .comment("For privacy, ignore these commands executed by the player")
                .defineList("commandFilter", List.of(
                        "register", "r", "login", "l",
                        "changepassword", "password", "pass", "email"
                ), obj -> obj instanceof String);

        // Entries are namespaced IDs such as minecraft:zombie.
        ENTITIES_FILTER = BUILDER
                .comment("Ignore saving these entity types to the entity backup (use namespaced IDs, e.g. minecraft:skeleton)")
                .defineList("entitiesFilter", List.of(
                        "minecraft:skeleton",
                        "minecraft:zombie"
                ), obj -> obj instanceof String);

        // Uses the same namespaced ID form for blocks and block entities.
        BLOCKS_FILTER = BUILDER
                .comment("Ignore saving these block/block-entity types to the block backup (use namespaced IDs, e.g. minecraft:chest)")
                .defineList("blocksFilter", List.of(
                        "lootr:lootr_chest",
                        "minecraft:redstone_block"
                ), obj -> obj instanceof String);

        // Closes the last section so that build() sees a balanced push/pop sequence.
        BUILDER.pop();

        // Runs last, after every define, so the built spec contains all the values declared above.
        SPEC = BUILDER.build();
    }

    /**
     * Declared below the static block but assigned inside it; Java allows this because the block
     * only assigns it. Essentialcore registers it as the SERVER config.
     */
    public static final ModConfigSpec SPEC;
}
