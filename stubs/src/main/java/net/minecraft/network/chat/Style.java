// Stand-in for Minecraft's chat Style: only the click and hover events.
package net.minecraft.network.chat;

/**
 * No equals here, so styles compare by identity, unlike Minecraft's.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public ClickEvent getClickEvent() { return clickEvent; }

    public HoverEvent getHoverEvent() { return hoverEvent; }

    public Style withClickEvent(ClickEvent clickEvent) { return new Style(clickEvent, hoverEvent); }

    public Style withHoverEvent(HoverEvent hoverEvent) { return new Style(clickEvent, hoverEvent); }
}
