// Stand-in for Minecraft's chat Component: literal text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** Own literal text only. */
    String getContents();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    /** Own text followed by every sibling's getString(). */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }
}
