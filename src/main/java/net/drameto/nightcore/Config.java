/*
 * Declares the mod's server-side settings as a NeoForge config spec, filled by one builder in a
 * static block and grouped into three sections: ranged integers, on/off logging flags and string
 * filter lists. The finished spec is stored in SPEC and registered by Nightcore. Other code reads
 * each setting through its public handle's get(), so once the spec is loaded these handles act as
 * shared settings for the whole mod.
 */
package net.drameto.nightcore;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config 
{
    /**
     * Static initializers run in textual order, so this builder exists before the static block
     * below makes any define call on it.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    
    /**
     * Assigned only at the end of the static block, after every setting is defined; a definition
     * made after build() would not belong to this spec.
     */
    public static final ModConfigSpec SPEC;
    
    // General Settings
    public static final ModConfigSpec.IntValue MAX_PLAYER_INVENTORIES;
    public static final ModConfigSpec.IntValue MAX_CHUNK_BACKUPS;
    public static final ModConfigSpec.IntValue INVENTORY_SAVE_HOURS;
    public static final ModConfigSpec.IntValue CHUNK_SAVE_HOURS;
    public static final ModConfigSpec.IntValue QUEUE_THREAD_COUNT;
    public static final ModConfigSpec.IntValue MAX_LOG_FILE_SIZE_MB;
    public static final ModConfigSpec.IntValue LOG_RETENTION_DAYS;
    
    /**
     * Unlike LOG_RETENTION_DAYS, whose minimum is 1, these two accept 0, which their descriptions
     * give as never deleting.
     */
    public static final ModConfigSpec.IntValue CLEANING_CHUNK_DAYS;
    public static final ModConfigSpec.IntValue CLEANING_INVENTORY_DAYS;
    
    // Logging Control
    public static final ModConfigSpec.BooleanValue LOG_BLOCK_BREAK;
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
    
    // Command Filter
    public static final ModConfigSpec.ConfigValue<List<? extends String>> COMMAND_FILTER;

    public static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITIES_FILTER;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKS_FILTER;
    
    /**
     * Each push opens a named section, and the keys defined until the matching pop are nested
     * under it, for example maxPlayerInventories under General Settings; every push here is closed
     * by a pop before the next section opens.
     */
    static 
	{
        // General settings
        BUILDER.push("General Settings");
        
        // defineInRange takes the key, the default and the inclusive lower and upper bounds, so
        // this default of 20 must lie within 1 to 100.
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
        
        // Bounded to 1 through 16, with a default of 4.
        QUEUE_THREAD_COUNT = BUILDER
                .comment("Number of threads for processing events")
                .defineInRange("queueThreadCount", 4, 1, 16);
        
        MAX_LOG_FILE_SIZE_MB = BUILDER
                .comment("Maximum size of log files in MB before creating a new version (v2, v3, etc.)")
                .defineInRange("maxLogFileSizeMB", 5, 1, 50);
        
        LOG_RETENTION_DAYS = BUILDER
                .comment("Number of days to retain logs before deletion")
                .defineInRange("logRetentionDays", 7, 1, 365);
        
        CLEANING_CHUNK_DAYS = BUILDER
                .comment("Number of days to retain chunk backups before deletion (0 = never delete)")
                .defineInRange("cleaningChunks", 7, 0, 365);
        
        CLEANING_INVENTORY_DAYS = BUILDER
                .comment("Number of days to retain player inventory backups before deletion (0 = never delete)")
                .defineInRange("cleaningInventory", 7, 0, 365);

        // Closes General Settings so the flags defined next sit in their own section rather than
        // inside it.
        BUILDER.pop();
        
        // Logging settings
        BUILDER.push("Logging Settings");
        
        // Every flag in this section defaults to true, so a fresh config has all listed event
        // kinds enabled until one is set to false.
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
        
        BUILDER.pop();

        // Each list's validator accepts an element only if it is a String; the given lists are the
        // defaults used when a key is absent.
        BUILDER.push("Logging Filter");

        // Command Filter
        COMMAND_FILTER = BUILDER
                .comment("For privacy, ignore these commands executed by the player")
                .defineList("commandFilter", 
                        List.of("register", "r", "login", "l", "changepassword", "password", "pass", "email"),
                        obj -> obj instanceof String);
        
        // Entries use namespace:path IDs, as the description shows, and the default names two
        // entity types.
        ENTITIES_FILTER = BUILDER
        		.comment("Ignore saving these entity types to the entity backup (use namespaced IDs, e.g. minecraft:skeleton)")
        		.defineList("entitiesFilter", List.of("minecraft:skeleton", "minecraft:zombie"), obj -> obj instanceof String);
        
        BLOCKS_FILTER = BUILDER
        		.comment("Ignore saving these block/block-entity types to the block backup (use namespaced IDs, e.g. minecraft:chest)")
        		.defineList("blocksFilter", List.of("lootr:lootr_chest", "minecraft:redstone_block"), obj -> obj instanceof String);
        
        BUILDER.pop();
        
        // Builds the spec from all definitions above, and that spec is what Nightcore registers as
        // the server config.
        SPEC = BUILDER.build();
    }
}
