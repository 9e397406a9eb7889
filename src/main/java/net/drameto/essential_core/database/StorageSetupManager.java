/*
 * Resolves a fixed data directory at config/essential-core/data, relative to the process working
 * directory, and creates it on demand. A failure to create it is logged rather than thrown, so
 * callers carry on without the directory.
 */
package net.drameto.essential_core.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.drameto.essential_core.Essentialcore;

public class StorageSetupManager {

    private static final Path DATA_DIR = Paths.get("config", "essential-core", "data");

    public static Path getDataDir() {
        return DATA_DIR;
    }

    public static void ensureDataDir() {
        try {
            Files.createDirectories(DATA_DIR);
        } catch (IOException e) {
            Essentialcore.LOGGER.error("[EssentialCore] Failed to create data directory", e);
        }
    }
}
