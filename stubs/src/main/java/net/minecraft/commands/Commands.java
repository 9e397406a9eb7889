// Stand-in for Minecraft's Commands: the server's command dispatcher and the way commands are run.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.commands.BossBarCommands;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs a command ("/" optional). CommandEvent is posted first; a cancelled command stops there.
     * One whose root literal the dispatcher does not hold is a vanilla command, which the stand-in only
     * prints. Otherwise the command runs; a parse or permission error goes to the source.
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(command, source);
        if (NeoForge.EVENT_BUS.post(new CommandEvent(parse)).isCanceled()) {
            return 0;
        }
        if (!dispatcher.hasRoot(command.split(" ", 2)[0])) {
            Main.print("[Server] vanilla command: " + command);
            if (command.startsWith("bossbar ")) {
                BossBarCommands.run(source.getServer(), command);
            }
            return 0;
        }
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }
}
