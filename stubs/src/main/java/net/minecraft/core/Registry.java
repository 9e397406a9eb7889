// Stand-in for Minecraft's Registry: ids to entries, with [nc] ResourceLocation and [ec] Identifier lookups.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

import java.util.Set;

public interface Registry<T> {
    ResourceLocation getKey(T value);

    int getId(T value);

    boolean containsKey(ResourceLocation id);

    boolean containsKey(Identifier id);

    T get(ResourceLocation id);

    T getValue(Identifier id);

    /** Stand-in: the entry for "stone" or "minecraft:stone", or null. */
    T byId(String id);

    /** Stand-in: every id, as "minecraft:stone". */
    Set<String> ids();
}
