// Stand-in for Minecraft's CommandSourceStack: who runs a command (the console at level 4, or a player) and where its replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final boolean silent;

    /** player null = the console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, boolean silent) {
        this.server = server;
        this.player = player;
        this.silent = silent;
    }

    public Entity getEntity() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return player != null ? player.getGameProfile().getName() : "Server";
    }

    private int level() {
        return player != null ? player.getPermissionLevel() : 4;
    }

    public boolean hasPermission(int level) {
        return level() >= level;
    }

    public PermissionSet permissions() {
        return permission -> level() >= permission.level();
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, player, true);
    }

    /**
     * broadcastToAdmins is ignored, and the message goes only to this source; Minecraft also
     * relays it to operators when the flag is set and output is not suppressed.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) {
            send(message.get());
        }
    }

    public void sendFailure(Component message) {
        if (!silent) {
            send(message);
        }
    }

    private void send(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            Main.print("[Server] " + Main.render(message));
        }
    }
}
