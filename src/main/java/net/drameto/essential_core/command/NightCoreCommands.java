/*
 * Builds one Brigadier command tree and registers it three times, under the literals
 * essentialcore, ecore and core, so every subcommand is reachable from each alias. The tree does
 * little work itself. Each leaf reads its parsed arguments, checks the sender where needed, and
 * hands off to a static method of PauseCommand, ReloadCommand, StatusCommand, InspectCommand,
 * PlayerCommand, InventoryViewCommand, UndoCommand, ChunkCommand, RollbackCommand or
 * BackupCommand. Only reload and status are refused here while PauseManager reports a pause; the
 * other branches make no pause check in this file. Handler results pass straight through as the
 * command result.
 */
package net.drameto.essential_core.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.drameto.essential_core.pause.PauseManager;
import net.drameto.essential_core.util.PlayerNameSuggestions;

public class NightCoreCommands {

    /**
     * Registers three separate copies of the same tree. Each call to buildRoot creates new
     * builders, so a change inside buildRoot applies to all three aliases at once.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(buildRoot("essentialcore"));
        dispatcher.register(buildRoot("ecore"));
        dispatcher.register(buildRoot("core"));
    }

    /**
     * Builds the whole tree beneath the given root literal. Brigadier rejects arguments outside
     * the declared ranges before any executes lambda runs. The lambdas can therefore assume page
     * is at least 0, radius is in 0 through 10 and backup_number is in 1 through 20.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildRoot(String rootLiteral) {
        // The requires check sits on the root node, so a source without moderator permission can
        // run none of the subcommands. That includes the backup all, player and chunks leaves at
        // the end of the tree.
        return Commands.literal(rootLiteral)
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                .then(Commands.literal("pause")
                        .executes(ctx -> PauseCommand.togglePause(ctx.getSource()))
                        .then(Commands.literal("confirm")
                                .executes(ctx -> PauseCommand.confirmPause(ctx.getSource()))))
                .then(Commands.literal("reload")
                        .executes(ctx -> {
                            // Reload is blocked while paused, and 0 marks the command as failed.
                            // The message points to the pause command, which resumes when a pause
                            // is already on.
                            if (PauseManager.isPaused()) {
                                ctx.getSource().sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
                                return 0;
                            }
                            return ReloadCommand.reload(ctx.getSource());
                        }))
                .then(Commands.literal("status")
                        .executes(ctx -> {
                            // Same pause gate as reload, with the same message and result 0.
                            if (PauseManager.isPaused()) {
                                ctx.getSource().sendFailure(Component.literal("§cEssential Core is paused. Use /ecore pause to resume."));
                                return 0;
                            }
                            return StatusCommand.showStatus(ctx.getSource());
                        }))
                .then(Commands.literal("inspect")
                        .executes(ctx -> InspectCommand.toggleInspect(ctx.getSource()))
                        .then(Commands.literal("block")
                                .then(Commands.argument("x", IntegerArgumentType.integer())
                                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                                        .executes(ctx -> {
                                                            // Block inspection needs a player to receive the
                                                            // results. Console and other non-player sources fall
                                                            // through to return 0 without any message.
                                                            Entity entity = ctx.getSource().getEntity();
                                                            if (entity instanceof ServerPlayer player) {
                                                                // The coordinates are plain integers, not relative ~
                                                                // coordinates, so the sender's own position plays no
                                                                // part.
                                                                BlockPos pos = new BlockPos(
                                                                        IntegerArgumentType.getInteger(ctx, "x"),
                                                                        IntegerArgumentType.getInteger(ctx, "y"),
                                                                        IntegerArgumentType.getInteger(ctx, "z")
                                                                );
                                                                // The form without a page asks for the first page, 1.
                                                                InspectCommand.inspectBlock(player, pos, 1);
                                                                // The result is 1 once inspectBlock has been called,
                                                                // whatever that call finds.
                                                                return 1;
                                                            }
                                                            return 0;
                                                        })
                                                        .then(Commands.argument("page", IntegerArgumentType.integer(0))
                                                                .executes(ctx -> {
                                                                    // Paged form of block inspection. It repeats the
                                                                    // sender check and position building because
                                                                    // Brigadier runs only the lambda of the deepest
                                                                    // matched node.
                                                                    Entity entity = ctx.getSource().getEntity();
                                                                    if (entity instanceof ServerPlayer player) {
                                                                        BlockPos pos = new BlockPos(
                                                                                IntegerArgumentType.getInteger(ctx, "x"),
                                                                                IntegerArgumentType.getInteger(ctx, "y"),
                                                                                IntegerArgumentType.getInteger(ctx, "z")
                                                                        );
                                                                        // The page argument has a minimum of 0 and no
                                                                        // maximum, so 0 and large page numbers reach
                                                                        // inspectBlock as typed.
                                                                        int page = IntegerArgumentType.getInteger(ctx, "page");
                                                                        InspectCommand.inspectBlock(player, pos, page);
                                                                        return 1;
                                                                    }
                                                                    return 0;
                                                                }))))))
                        .then(Commands.literal("player")
                                .then(Commands.argument("target", StringArgumentType.string())
                                        .suggests(PlayerNameSuggestions::suggest)
                                        .executes(ctx -> {
                                            // Player inspection also needs a player sender. A
                                            // non-player source gets result 0 without any message.
                                            Entity entity = ctx.getSource().getEntity();
                                            if (entity instanceof ServerPlayer inspector) {
                                                String targetName = StringArgumentType.getString(ctx, "target");
                                                // The target is resolved through the server's player
                                                // list, which holds only players currently
                                                // connected.
                                                ServerPlayer target = ctx.getSource().getServer()
                                                        .getPlayerList().getPlayerByName(targetName);
                                                // A name that matches no online player fails with
                                                // result 0, so inspectPlayer is never called with a
                                                // null target.
                                                if (target == null) {
                                                    ctx.getSource().sendFailure(Component.literal("§cPlayer not found!"));
                                                    return 0;
                                                }
                                                // Without a page argument the request is for page 1,
                                                // matching the block form.
                                                InspectCommand.inspectPlayer(inspector, target, 1);
                                                return 1;
                                            }
                                            return 0;
                                        })
                                        .then(Commands.argument("page", IntegerArgumentType.integer(0))
                                                .executes(ctx -> {
                                                    // Paged form of player inspection, repeating the
                                                    // sender check and target lookup for the same reason
                                                    // as the paged block form.
                                                    Entity entity = ctx.getSource().getEntity();
                                                    if (entity instanceof ServerPlayer inspector) {
                                                        String targetName = StringArgumentType.getString(ctx, "target");
                                                        ServerPlayer target = ctx.getSource().getServer()
                                                                .getPlayerList().getPlayerByName(targetName);
                                                        if (target == null) {
                                                            ctx.getSource().sendFailure(Component.literal("§cPlayer not found!"));
                                                            return 0;
                                                        }
                                                        // As with blocks, page is at least 0 and has no
                                                        // upper bound here.
                                                        int page = IntegerArgumentType.getInteger(ctx, "page");
                                                        InspectCommand.inspectPlayer(inspector, target, page);
                                                        return 1;
                                                    }
                                                    return 0;
                                                }))))
                        .then(Commands.literal("entity")
                                .then(Commands.argument("type", StringArgumentType.string())
                                        .then(Commands.argument("page", IntegerArgumentType.integer(0))
                                                .executes(ctx -> {
                                                    // The page controls of an entity inspection run this form,
                                                    // with the type string of the inspected entity.
                                                    Entity entity = ctx.getSource().getEntity();
                                                    // Only a player sender gets results. The type string
                                                    // is passed on exactly as typed, with no lookup in
                                                    // this file.
                                                    if (entity instanceof ServerPlayer inspector) {
                                                        InspectCommand.inspectEntityType(inspector, StringArgumentType.getString(ctx, "type"),
                                                                IntegerArgumentType.getInteger(ctx, "page"));
                                                        return 1;
                                                    }
                                                    return 0;
                                                })))))
                .then(Commands.literal("player")
                        .then(Commands.argument("player", StringArgumentType.string())
                                .suggests(PlayerNameSuggestions::suggest)
                                .executes(ctx -> {
                                    // Unlike inspect player, this branch does not resolve the name
                                    // against online players. The raw name goes to PlayerCommand,
                                    // which looks it up in the data store and makes its own pause
                                    // and sender checks.
                                    String playerName = StringArgumentType.getString(ctx, "player");
                                    return PlayerCommand.showPlayerBackups(ctx.getSource(), playerName);
                                })))
                .then(Commands.literal("inventory")
                        .then(Commands.argument("player", StringArgumentType.string())
                                .suggests(PlayerNameSuggestions::suggest)
                                .executes(ctx -> {
                                    // The inventory branch passes the raw name string on without
                                    // any lookup here.
                                    String playerName = StringArgumentType.getString(ctx, "player");
                                    return InventoryViewCommand.openInventory(ctx.getSource(), playerName);
                                })))
                .then(Commands.literal("enderchest")
                        .then(Commands.argument("player", StringArgumentType.string())
                                .suggests(PlayerNameSuggestions::suggest)
                                .executes(ctx -> {
                                    // The enderchest branch passes the raw name on without any
                                    // lookup here, just like the inventory branch.
                                    String playerName = StringArgumentType.getString(ctx, "player");
                                    return InventoryViewCommand.openEnderChest(ctx.getSource(), playerName);
                                })))
                .then(Commands.literal("undo")
                        .executes(ctx -> UndoCommand.undo(ctx.getSource())))
                .then(Commands.literal("chunk")
                        .executes(ctx -> ChunkCommand.showChunkInfo(ctx.getSource())))
                .then(Commands.literal("rollback")
                        .then(Commands.literal("chunk")
                                .then(Commands.argument("radius", IntegerArgumentType.integer(0, 10))
                                        .then(Commands.argument("backup_number", IntegerArgumentType.integer(1, 20))
                                                .executes(ctx -> {
                                                    // The argument types set these ranges. For example,
                                                    // radius 11 or backup_number 0 is rejected by the
                                                    // parser before this lambda runs.
                                                    int radius = IntegerArgumentType.getInteger(ctx, "radius");
                                                    int backupNumber = IntegerArgumentType.getInteger(ctx, "backup_number");
                                                    // No pause check is made here for rollback. Whatever
                                                    // RollbackCommand returns becomes the command
                                                    // result.
                                                    return RollbackCommand.rollbackChunk(ctx.getSource(), radius, backupNumber);
                                                }))))
                        .then(Commands.literal("player")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .suggests(PlayerNameSuggestions::suggest)
                                        .then(Commands.argument("backup_number", IntegerArgumentType.integer(1, 20))
                                                .executes(ctx -> {
                                                    // This is the form that the Restore buttons built by
                                                    // PlayerCommand run, as rollback player followed by
                                                    // the name and number. A number in such a button
                                                    // must lie in 1 through 20 to parse.
                                                    String playerName = StringArgumentType.getString(ctx, "player");
                                                    int backupNumber = IntegerArgumentType.getInteger(ctx, "backup_number");
                                                    // The raw player name is passed on with no lookup in
                                                    // this file, as in the other name-taking branches.
                                                    return RollbackCommand.rollbackPlayer(ctx.getSource(), playerName, backupNumber);
                                                }))))
                        
                )
                .then(Commands.literal("backup")
    .then(Commands.literal("all")
        .executes(ctx -> BackupCommand.backupAll(ctx.getSource()))
    )
    .then(Commands.literal("player")
        .executes(ctx -> BackupCommand.backupPlayers(ctx.getSource()))
    )
    .then(Commands.literal("chunks")
        .executes(ctx -> BackupCommand.backupChunks(ctx.getSource()))
    ));
    }
}
