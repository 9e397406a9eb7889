/*
 * Deprecated stub whose methods report that no setup is needed, show nothing and ignore any
 * storage selection.
 */
package net.drameto.nightcore.database;

import net.minecraft.server.level.ServerPlayer;

@Deprecated
public class StorageSetupManager {
    
    public static boolean isUnconfigured() {
        return false;
    }
    
    public static boolean showWizardIfNeeded(ServerPlayer player) {
        return false;
    }
    
    public static void selectStorage(ServerPlayer player, String type) {
    }
}
