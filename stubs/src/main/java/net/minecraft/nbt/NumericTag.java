// Stand-in for Minecraft's NumericTag: a tag holding a number, read through any numeric getter.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
