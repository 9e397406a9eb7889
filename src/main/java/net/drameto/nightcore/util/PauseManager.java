/*
 * Holds a global pause flag that other code polls through isPaused(), and mirrors it with a red
 * bossbar driven by vanilla /bossbar commands run as the server. init() has to run first, because
 * every command is silently skipped while server is null. shutdown() hides and removes the bar and
 * then clears the reference. While paused, logins and logouts re-target the bar so only operators
 * see it.
 */
package net.drameto.nightcore.util;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PauseManager {

    private static final String BOSSBAR_ID = "essentialcore:pause";
    private static final Component TITLE = Component.literal("Essential Core is paused!");

    /**
     * Both fields are volatile because they are read from threads other than the one that sets
     * them, such as the auto-save timer threads.
     */
    private static volatile boolean paused = false;
    private static volatile MinecraftServer server;

    private PauseManager() {}

    public static void init(MinecraftServer minecraftServer) {
        server = minecraftServer;
    }

    public static void shutdown() {
        paused = false;
        runBossbarCommand("bossbar set " + BOSSBAR_ID + " visible false");
        runBossbarCommand("bossbar remove " + BOSSBAR_ID);
        server = null;
    }

    public static boolean isPaused() {
        return paused;
    }

    /**
     * Returns the state after the flip, so true means the game was just paused.
     */
    public static boolean togglePaused() {
        setPaused(!paused);
        return paused;
    }

    public static void setPaused(boolean newPaused) {
        paused = newPaused;
        // The add command is sent on every pause; when the id already exists it fails quietly
        // under suppressed output, and the color and style calls still apply.
        if (newPaused) {
            ensureBossbarExists();
            runBossbarCommand("bossbar set " + BOSSBAR_ID + " visible true");
            updateBossbarPlayers();
        } else {
            runBossbarCommand("bossbar set " + BOSSBAR_ID + " visible false");
        }
    }

    public static void handlePlayerLogin(ServerPlayer player) {
        if (!paused) {
            return;
        }
        updateBossbarPlayers();
    }

    public static void handlePlayerLogout(ServerPlayer player) {
        if (!paused) {
            return;
        }
        updateBossbarPlayers();
    }

    // Shows the pause bossbar only to online operators.
    private static void updateBossbarPlayers() {
        if (server == null) {
            return;
        }

        // hasPermissions(2) is what decides who counts as an operator here.
        List<String> ops = server.getPlayerList().getPlayers().stream()
                .filter(player -> player.hasPermissions(2))
                .map(player -> player.getGameProfile().getName())
                .collect(Collectors.toList());

        // With no operator online, the bar is hidden rather than left visible to its previous
        // targets.
        if (ops.isEmpty()) {
            runBossbarCommand("bossbar set " + BOSSBAR_ID + " visible false");
            return;
        }

        // The players argument takes a single target, so the selector names every online player
        // who is not an operator as excluded: "@a[name=!Bob,name=!Carol]", or "@a[]".
        String players = server.getPlayerList().getPlayers().stream()
                .filter(player -> !player.hasPermissions(2))
                .map(player -> "name=!" + player.getGameProfile().getName())
                .collect(Collectors.joining(",", "@a[", "]"));
        runBossbarCommand("bossbar set " + BOSSBAR_ID + " players " + players);
        // Shown again in case the bar was hidden while no operator was online.
        runBossbarCommand("bossbar set " + BOSSBAR_ID + " visible true");
    }

    private static void ensureBossbarExists() {
        runBossbarCommand("bossbar add " + BOSSBAR_ID + " \"" + TITLE.getString() + "\"");
        runBossbarCommand("bossbar set " + BOSSBAR_ID + " color red");
        runBossbarCommand("bossbar set " + BOSSBAR_ID + " style progress");
    }

    private static void runBossbarCommand(String command) {
        if (server == null) {
            return;
        }

        // withSuppressedOutput keeps command feedback, including failures, out of chat and the
        // console. performPrefixedCommand accepts the text without a leading slash.
        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        server.getCommands().performPrefixedCommand(source, command);
    }
}
