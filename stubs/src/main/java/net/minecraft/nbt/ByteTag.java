// Stand-in for Minecraft's ByteTag: one byte value.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    /**
     * Always a new tag here; Minecraft returns cached ones.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    @Override public byte getId() { return TAG_BYTE; }

    @Override public ByteTag copy() { return this; }

    @Override public Number box() { return value; }

    @Override public String toString() { return value + "b"; }
}
