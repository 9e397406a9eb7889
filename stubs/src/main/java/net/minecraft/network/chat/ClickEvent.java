// Stand-in for Minecraft's ClickEvent: the [nc] (Action, value) constructor and the [ec] ClickEvent.RunCommand subtype.
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action { RUN_COMMAND }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }

    /** The command run on click. */
    public String getValue() { return value; }

    public static class RunCommand extends ClickEvent {
        public RunCommand(String command) {
            super(Action.RUN_COMMAND, command);
        }
    }
}
