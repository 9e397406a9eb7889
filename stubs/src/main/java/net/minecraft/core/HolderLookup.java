// Stand-in for Minecraft's HolderLookup: only the nested Provider type (what registries a save/load may use).
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
