// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to a set of players (printed as they see it).
package net.minecraft.server.level;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.world.BossEvent;

/**
 * Keeps its players in join order; adding, removing or toggling visibility prints a line instead
 * of sending packets, and title, progress, color or style changes reach no player.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public synchronized void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) {
            show(player, true);
        }
    }

    public synchronized void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) {
            show(player, false);
        }
    }

    /** A copy of the players who see the bar. */
    public synchronized Collection<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public synchronized void removeAllPlayers() {
        for (ServerPlayer player : List.copyOf(players)) {
            removePlayer(player);
        }
    }

    public synchronized void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            for (ServerPlayer player : players) {
                show(player, visible);
            }
        }
    }

    private void show(ServerPlayer player, boolean shown) {
        String name = player.getGameProfile().getName();
        Main.print("[" + name + "] boss bar " + (shown ? "shown: " + Main.render(getName()) : "hidden"));
    }
}
