// Stand-in for Minecraft's /bossbar command: add, remove, and set <id> visible|players over
// ServerBossEvent (color and style are accepted and change nothing). As in the game, the players
// target is one argument: a player name, or @a with name=!<name> exclusions. A bad command changes
// nothing; why goes to standard error, the server's log, as the mod runs these with no output.
package net.minecraft.server.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

public final class BossBarCommands {
    private static final Map<String, ServerBossEvent> BARS = new HashMap<>();

    private BossBarCommands() {}

    /** Runs one "bossbar ..." command line. */
    public static synchronized void run(MinecraftServer server, String command) {
        String[] a = command.split(" ", 5);
        if (a.length < 3) {
            fail("incomplete command: " + command);
            return;
        }
        ServerBossEvent bar = BARS.get(a[2]);
        if (a[1].equals("add")) {
            String title = a.length > 3 ? command.substring(command.indexOf(a[2]) + a[2].length() + 1).replace("\"", "") : a[2];
            BARS.putIfAbsent(a[2], new ServerBossEvent(UUID.randomUUID(), Component.literal(title),
                    BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS));
        } else if (bar == null) {
            fail("no bossbar with the id " + a[2]);
        } else if (a[1].equals("remove")) {
            bar.removeAllPlayers();
            BARS.remove(a[2]);
        } else if (a.length > 4 && a[3].equals("visible")) {
            bar.setVisible(Boolean.parseBoolean(a[4]));
        } else if (a.length > 3 && a[3].equals("players")) {
            List<ServerPlayer> targets = targets(server, a.length > 4 ? a[4] : "");
            if (targets != null) {
                for (ServerPlayer player : bar.getPlayers()) {
                    if (!targets.contains(player)) {
                        bar.removePlayer(player);
                    }
                }
                targets.forEach(bar::addPlayer);
            }
        }
    }

    private static void fail(String why) {
        System.err.println("bossbar command failed: " + why);
    }

    /** The players a target argument names, or null (failed) when it is not one valid target. */
    private static List<ServerPlayer> targets(MinecraftServer server, String target) {
        if (target.isEmpty()) {
            return List.of();
        }
        if (target.contains(" ")) {
            fail("incorrect argument, one target expected: " + target);
            return null;
        }
        if (!target.startsWith("@a")) {
            ServerPlayer player = server.getPlayerList().getPlayerByName(target);
            return player != null ? List.of(player) : List.of();
        }
        List<ServerPlayer> online = new ArrayList<>(server.getPlayerList().getPlayers());
        String options = target.substring(2);
        if (!options.isEmpty()) {
            if (!options.startsWith("[") || !options.endsWith("]")) {
                fail("invalid selector: " + target);
                return null;
            }
            for (String option : options.substring(1, options.length() - 1).split(",")) {
                if (option.isEmpty()) {
                    continue;
                }
                if (!option.startsWith("name=!")) {
                    fail("unsupported selector option: " + option);
                    return null;
                }
                online.removeIf(player -> player.getGameProfile().getName().equals(option.substring(6)));
            }
        }
        return online;
    }
}
