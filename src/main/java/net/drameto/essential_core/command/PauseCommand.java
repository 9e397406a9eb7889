/*
 * Pauses in two steps for entity senders and in one step for the console, using the shared paused
 * flag kept by PauseManager. togglePause resumes at once when a pause is on. Otherwise an entity
 * sender only gets a clickable prompt, and the pause happens when that prompt runs the confirm
 * command, which reaches confirmPause. Every reply passes false to sendSuccess, so it is not
 * broadcast to other operators.
 */
package net.drameto.essential_core.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.drameto.essential_core.pause.PauseManager;

public class PauseCommand {
    /**
     * This must match a path in the tree that NightCoreCommands registers. The confirm leaf exists
     * under all three roots, and this text uses the ecore one.
     */
    private static final String CONFIRM_COMMAND = "/ecore pause confirm";

    public static int togglePause(CommandSourceStack source) {
        if (PauseManager.isPaused()) {
            PauseManager.setPaused(source.getServer(), false);
            source.sendSuccess(() -> Component.literal("§aEssential Core resumed."), false);
            return 1;
        }

        // Console and other non-entity sources pause immediately without confirmation
        if (source.getEntity() == null) {
            PauseManager.setPaused(source.getServer(), true);
            source.sendSuccess(() -> Component.literal("§cEssential Core paused."), false);
            return 1;
        }

        Component confirm = Component.literal("§c[Confirm Pause]").setStyle(Style.EMPTY
                .withClickEvent(new ClickEvent.RunCommand(CONFIRM_COMMAND))
                .withHoverEvent(new HoverEvent.ShowText(
                        Component.literal("§7Click to pause Essential Core"))));

        source.sendSuccess(() -> Component.literal("§ePause all actions? ").append(confirm), false);
        return 1;
    }

    public static int confirmPause(CommandSourceStack source) {
        // Confirming twice, or after another source has paused, leaves the state unchanged and
        // still returns 1.
        if (PauseManager.isPaused()) {
            source.sendSuccess(() -> Component.literal("§eEssential Core is already paused."), false);
            return 1;
        }
        PauseManager.setPaused(source.getServer(), true);
        source.sendSuccess(() -> Component.literal("§cEssential Core paused."), false);
        return 1;
    }
}
