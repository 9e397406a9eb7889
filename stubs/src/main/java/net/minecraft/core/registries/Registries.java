// Stand-in for Minecraft's Registries: the keys of the registries the mod names (dimensions).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class Registries {
    public static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.of("minecraft:dimension");

    private Registries() {}
}
