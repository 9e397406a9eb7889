// Stand-in for Minecraft's HoverEvent: the [nc] (Action, Component) constructor and the [ec] HoverEvent.ShowText subtype.
package net.minecraft.network.chat;

public class HoverEvent {
    public enum Action { SHOW_TEXT }

    private final Action action;
    private final Component value;

    public HoverEvent(Action action, Component value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }

    /** The text shown on hover. */
    public Component getValue() { return value; }

    public static class ShowText extends HoverEvent {
        public ShowText(Component text) {
            super(Action.SHOW_TEXT, text);
        }
    }
}
