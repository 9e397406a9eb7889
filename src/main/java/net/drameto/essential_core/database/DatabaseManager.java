package net.drameto.essential_core.database;

import net.drameto.essential_core.Essentialcore;

/**
 * Legacy DB manager disabled. Flat-file storage is now used.
 */
public class DatabaseManager {
    /**
     * Does nothing but log; no storage is opened or read here.
     */
    public DatabaseManager() {
        Essentialcore.LOGGER.info("Legacy DatabaseManager is disabled (flat-file storage is active).");
    }
}
