/*
 * Builds the operator command tree and registers it under three root names, each needing
 * permission level 2. The "pause" node toggles PauseManager: when paused it unpauses at once, and
 * when running it asks for a second click that runs "<root> pause confirm". All other first-level
 * subcommands check that nothing is paused before they can be used, then pass the source and
 * parsed arguments to handler classes in this package. The inspect leaves also need the caller to
 * be a ServerPlayer and return 0 otherwise. The argument ranges (page at least 0, rollback radius
 * 0 to 10, backup_number 1 to 20) are checked by the parser, so values outside them never reach a
 * handler.
 */
package net.drameto.nightcore.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.drameto.nightcore.util.PauseManager;
import net.drameto.nightcore.util.PlayerNameSuggestions;

/**
 * Only static members; the tree is built through register and never held in fields.
 */
public class NightCoreCommands {

    /**
     * Builds a separate tree for each alias rather than sharing one, so each tree's confirm click
     * command names the alias it was built with.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // All three aliases lead to the same handlers and share the single pause state in
        // PauseManager.
        dispatcher.register(buildRoot("essentialcore"));
        dispatcher.register(buildRoot("ecore"));
        dispatcher.register(buildRoot("core"));
    }

    /**
     * rootLiteral is used twice: as the root node name, and inside the confirm button's click
     * command, so a confirmation made under "core" runs "/core pause confirm".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildRoot(String rootLiteral) {
        // A requirement on the root gates the whole subtree, so no subcommand, the pause toggle
        // included, is reachable below permission level 2.
        return Commands.literal(rootLiteral)
                .requires(source -> source.hasPermission(2)) // OP only

                // Pause/Unpause with confirmation
                .then(Commands.literal("pause")
                        .executes(ctx -> {
                            // The pause node has no pause check of its own, unlike the other
                            // subcommands, so it stays usable while paused; while paused it is the
                            // only first-level subcommand whose check passes, and plain "pause"
                            // then unpauses without confirmation.
                            if (PauseManager.isPaused()) {
                                PauseManager.setPaused(false);
                                // The true flag lets this state change also go to other operators
                                // and the server log, while the prompt lines below use false and
                                // reach only the caller.
                                ctx.getSource().sendSuccess(() -> Component.literal("§aEssential Core unpaused."), true);
                                return 1;
                            }

                            // The button only runs a command when clicked; nothing is paused until
                            // the "confirm" child below executes.
                            Component confirm = Component.literal("§e[ Click to Confirm Pause ]")
                                    .setStyle(Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + rootLiteral + " pause confirm"))
                                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§7Pause all Essential Core actions"))));

                            // The prompt and the button go as two messages so the button is on a
                            // line of its own.
                            ctx.getSource().sendSuccess(() -> Component.literal("§cEssential Core is running. Confirm to pause:"), false);
                            ctx.getSource().sendSuccess(() -> confirm, false);
                            // Returns 1 to mark the prompt as successful even though the pause
                            // state is unchanged.
                            return 1;
                        })
                        .then(Commands.literal("confirm")
                                .executes(ctx -> {
                                    // Confirm only sets pause and never clears it, so clicking an
                                    // old confirm button while already paused does nothing and
                                    // still returns 1.
                                    if (!PauseManager.isPaused()) {
                                        PauseManager.setPaused(true);
                                        // Broadcast with true, matching the unpause message, so
                                        // other operators see both transitions.
                                        ctx.getSource().sendSuccess(() -> Component.literal("§cEssential Core paused."), true);
                                    }
                                    // Returns 1 whether or not the state changed.
                                    return 1;
                                })
                        )
                )

                // Other subcommands
                .then(Commands.literal("reload")
                        .requires(source -> !PauseManager.isPaused())
                        .executes(ctx -> ReloadCommand.reload(ctx.getSource())))
                .then(Commands.literal("status")
                        .requires(source -> !PauseManager.isPaused())
                        .executes(ctx -> StatusCommand.showStatus(ctx.getSource())))
                .then(Commands.literal("inspect")
                        .requires(source -> !PauseManager.isPaused())
                        .executes(ctx -> InspectCommand.toggleInspect(ctx.getSource()))
                        .then(Commands.literal("block")
                                .then(Commands.argument("x", IntegerArgumentType.integer())
                                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                                        .executes(ctx -> {
                                                            // getEntity() is null for the console and command
                                                            // blocks report no player, so in both cases
                                                            // instanceof fails and the player stays null.
                                                            ServerPlayer player = ctx.getSource().getEntity() instanceof ServerPlayer ? (ServerPlayer) ctx.getSource().getEntity() : null;
                                                            // Only a player can receive the inspection output,
                                                            // so non-player callers take the return-0 path
                                                            // below.
                                                            if (player != null) {
                                                                // The coordinates are any integers; no world-height
                                                                // or loaded-chunk check happens here.
                                                                BlockPos pos = new BlockPos(
                                                                        IntegerArgumentType.getInteger(ctx, "x"),
                                                                        IntegerArgumentType.getInteger(ctx, "y"),
                                                                        IntegerArgumentType.getInteger(ctx, "z")
                                                                );
                                                                // Without a page argument the first page, 1, is
                                                                // shown.
                                                                InspectCommand.inspectBlock(player, pos, 1);
                                                                return 1;
                                                            }
                                                            // A non-player caller gets no message, only a 0
                                                            // result.
                                                            return 0;
                                                        })
                                                        .then(Commands.argument("page", IntegerArgumentType.integer(0))
                                                                .executes(ctx -> {
                                                                    // Same as the form above, but the page comes from
                                                                    // the argument, whose lower bound of 0 lets 0
                                                                    // through unchanged where the short form always
                                                                    // passes 1.
                                                                    ServerPlayer player = ctx.getSource().getEntity() instanceof ServerPlayer ? (ServerPlayer) ctx.getSource().getEntity() : null;
                                                                    if (player != null) {
                                                                        BlockPos pos = new BlockPos(
                                                                                IntegerArgumentType.getInteger(ctx, "x"),
                                                                                IntegerArgumentType.getInteger(ctx, "y"),
                                                                                IntegerArgumentType.getInteger(ctx, "z")
                                                                        );
                                                                        // For example "inspect block 10 64 -5 3" calls
                                                                        // inspectBlock with position (10, 64, -5) and page
                                                                        // 3.
                                                                        InspectCommand.inspectBlock(player, pos, IntegerArgumentType.getInteger(ctx, "page"));
                                                                        return 1;
                                                                    }
                                                                    // Non-player caller: 0 with no message, as in the
                                                                    // short form.
                                                                    return 0;
                                                                })
                                                        )
                                                )
                                        )
                                )
                        )
                        .then(Commands.literal("player")
                                .then(Commands.argument("target", StringArgumentType.string())
                                        .suggests(PlayerNameSuggestions::suggest)
                                        .executes(ctx -> {
                                            // The inspector must be a player. The target is looked
                                            // up by name, ignoring case, among connected players
                                            // only, so offline players count as not found.
                                            ServerPlayer inspector = ctx.getSource().getEntity() instanceof ServerPlayer ? (ServerPlayer) ctx.getSource().getEntity() : null;
                                            // The target name is read only after the inspector
                                            // check passes, so the console never reaches the
                                            // lookup.
                                            if (inspector != null) {
                                                // A string() argument takes one unquoted word or a
                                                // quoted phrase, so a name typed with spaces needs
                                                // quotes.
                                                String targetName = StringArgumentType.getString(ctx, "target");
                                                ServerPlayer target = ctx.getSource().getServer().getPlayerList().getPlayerByName(targetName);
                                                // A null lookup result is the not-found case and
                                                // gets a visible failure message, unlike the silent
                                                // non-player case below.
                                                if (target != null) {
                                                    // Same fixed first page as the block form without a
                                                    // page.
                                                    InspectCommand.inspectPlayer(inspector, target, 1);
                                                    return 1;
                                                } else {
                                                    // sendFailure reports the error to the caller only.
                                                    ctx.getSource().sendFailure(Component.literal("§cPlayer not found!"));
                                                    return 0;
                                                }
                                            }
                                            // Reached only when the caller is not a player.
                                            return 0;
                                        })
                                        .then(Commands.argument("page", IntegerArgumentType.integer(0))
                                                .executes(ctx -> {
                                                    // Same steps as the single-argument form; only the
                                                    // page passed differs.
                                                    ServerPlayer inspector = ctx.getSource().getEntity() instanceof ServerPlayer ? (ServerPlayer) ctx.getSource().getEntity() : null;
                                                    if (inspector != null) {
                                                        String targetName = StringArgumentType.getString(ctx, "target");
                                                        // The target is looked up again at each call, so a
                                                        // player who left between page clicks counts as not
                                                        // found.
                                                        ServerPlayer target = ctx.getSource().getServer().getPlayerList().getPlayerByName(targetName);
                                                        if (target != null) {
                                                            // The page is passed unchanged, 0 included, as in
                                                            // the block form.
                                                            InspectCommand.inspectPlayer(inspector, target, IntegerArgumentType.getInteger(ctx, "page"));
                                                            return 1;
                                                        } else {
                                                            // Same failure text as the single-argument form.
                                                            ctx.getSource().sendFailure(Component.literal("§cPlayer not found!"));
                                                            return 0;
                                                        }
                                                    }
                                                    // Non-player caller: 0 with no message.
                                                    return 0;
                                                })
                                        )
                                )
                        )
                        .then(Commands.literal("entity")
                                .then(Commands.argument("type", StringArgumentType.string())
                                        .then(Commands.argument("page", IntegerArgumentType.integer(0))
                                                .executes(ctx -> {
                                                    // Run by the page controls of an entity inspection, with
                                                    // the type string of the inspected entity.
                                                    ServerPlayer inspector = ctx.getSource().getEntity() instanceof ServerPlayer ? (ServerPlayer) ctx.getSource().getEntity() : null;
                                                    // This node has no form without a page, so the type
                                                    // and page must both be given.
                                                    if (inspector != null) {
                                                        // The type string is passed as typed; it is not
                                                        // checked against any registry here.
                                                        InspectCommand.inspectEntityType(inspector, StringArgumentType.getString(ctx, "type"),
                                                                IntegerArgumentType.getInteger(ctx, "page"));
                                                        // Returns 1 once the call is handed over, whatever
                                                        // the inspection itself finds.
                                                        return 1;
                                                    }
                                                    // Non-player caller: 0 with no message.
                                                    return 0;
                                                })
                                        )
                                )
                        )
                )
                .then(Commands.literal("player")
                        .requires(source -> !PauseManager.isPaused())
                        .then(Commands.argument("player", StringArgumentType.string())
                                .suggests(PlayerNameSuggestions::suggest)
                                .executes(ctx -> PlayerCommand.showPlayerBackups(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player"))))
                )
                // Inventory view command
                .then(Commands.literal("inventory")
                        .requires(source -> !PauseManager.isPaused())
                        .then(Commands.argument("player", StringArgumentType.string())
                                .suggests(PlayerNameSuggestions::suggest)
                                .executes(ctx -> InventoryViewCommand.openInventory(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player")))))
                // Ender chest view command
                .then(Commands.literal("enderchest")
                        .requires(source -> !PauseManager.isPaused())
                        .then(Commands.argument("player", StringArgumentType.string())
                                .suggests(PlayerNameSuggestions::suggest)
                                .executes(ctx -> InventoryViewCommand.openEnderChest(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player")))))
                .then(Commands.literal("undo")
                        .requires(source -> !PauseManager.isPaused())
                        .executes(ctx -> UndoCommand.undo(ctx.getSource())))
                .then(Commands.literal("chunk")
                        .requires(source -> !PauseManager.isPaused())
                        .executes(ctx -> ChunkCommand.showChunkInfo(ctx.getSource())))
                .then(Commands.literal("rollback")
                        .requires(source -> !PauseManager.isPaused())
                        .then(Commands.literal("chunk")
                                .then(Commands.argument("radius", IntegerArgumentType.integer(0, 10))
                                        .then(Commands.argument("backup_number", IntegerArgumentType.integer(1, 20))
                                                .executes(ctx -> RollbackCommand.rollbackChunk(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "radius"),
                                                        IntegerArgumentType.getInteger(ctx, "backup_number"))))))
                        .then(Commands.literal("player")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .suggests(PlayerNameSuggestions::suggest)
                                        .then(Commands.argument("backup_number", IntegerArgumentType.integer(1, 20))
                                                .executes(ctx -> RollbackCommand.rollbackPlayer(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "player"),
                                                        IntegerArgumentType.getInteger(ctx, "backup_number")))))))
                .then(Commands.literal("backup")
                        .requires(source -> !PauseManager.isPaused())
                        .then(Commands.literal("all")
                                .executes(ctx -> BackupCommand.backupAll(ctx.getSource())))
                        .then(Commands.literal("player")
                                .executes(ctx -> BackupCommand.backupPlayers(ctx.getSource())))
                        .then(Commands.literal("chunks")
                                .executes(ctx -> BackupCommand.backupChunks(ctx.getSource())))
                );
    }}
