// Stand-in for Minecraft's NbtAccounter: the read quota; the stand-in only offers the unlimited one.
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {}

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
