// Stand-in for Minecraft's RegistryAccess: the registries of a world; the stand-in has one, EMPTY.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
