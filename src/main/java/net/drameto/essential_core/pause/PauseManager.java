/*
 * Holds one process-wide paused flag and mirrors it as a red boss bar shown only to players whose
 * command source has moderator permission. setPaused flips the flag and, when given a server,
 * either rebuilds the bar's audience from the online players or clears and hides the bar. The join
 * and leave handlers keep that audience current while paused. Other subsystems poll isPaused to
 * skip their work.
 */
package net.drameto.essential_core.pause;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.BossEvent;

/**
 * Central authority for the global EssentialCore pause state. Subsystems
 * consult this class so that enabling the pause mode stops new work from
 * being scheduled.
 */
public final class PauseManager {
    private static final Component TITLE = Component.literal("Essential Core is paused!");
    /**
     * A fixed UUID keeps the identity of the single shared bar the same across every show and
     * hide.
     */
    private static final UUID BOSS_BAR_ID = UUID.fromString("00000000-0000-0000-0000-00000000ec01");
    private static final ServerBossEvent BOSS_BAR = new ServerBossEvent(
            BOSS_BAR_ID,
            TITLE,
            BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.PROGRESS
    );
    /**
     * volatile so that threads outside the server thread that call isPaused see a change without
     * locking.
     */
    private static volatile boolean paused = false;

    private PauseManager() {
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(MinecraftServer server, boolean pausedState) {
        // The flag is stored before the null check, so with a null server the pause still takes
        // effect for isPaused callers, but the boss bar is left untouched.
        paused = pausedState;
        if (server == null) {
            return;
        }

        if (pausedState) {
            BOSS_BAR.setProgress(1.0F);
            BOSS_BAR.setVisible(true);
            refreshBossBar(server);
        } else {
            BOSS_BAR.removeAllPlayers();
            BOSS_BAR.setVisible(false);
        }
    }

    /**
     * Only adds a player while paused, and only moderators. A player who joins while unpaused is
     * picked up later by refreshBossBar when pause is set again.
     */
    public static void handlePlayerJoin(ServerPlayer player) {
        if (!paused || player == null) {
            return;
        }
        if (isOp(player)) {
            BOSS_BAR.addPlayer(player);
        }
    }

    public static void handlePlayerLeave(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Runs regardless of pause state, so a departed player never stays attached to the bar.
        BOSS_BAR.removePlayer(player);
    }

    private static void refreshBossBar(MinecraftServer server) {
        // Clearing first and then re-adding means repeated pause calls rebuild the audience rather
        // than stacking entries, and it also drops anyone who lost moderator permission.
        BOSS_BAR.removeAllPlayers();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (isOp(player)) {
                BOSS_BAR.addPlayer(player);
            }
        }
    }

    private static boolean isOp(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // The moderator permission level is the single threshold used for every visibility
        // decision.
        return player.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_MODERATOR);
    }
}
