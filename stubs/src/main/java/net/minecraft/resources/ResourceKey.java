// Stand-in for Minecraft's ResourceKey: a typed id such as a dimension, one shared instance per id.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();

    private final String id;

    private ResourceKey(String id) {
        this.id = id;
    }

    /** Stand-in factory: the key for "namespace:path" (or "path", in minecraft). */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> of(String id) {
        String[] parts = ResourceLocation.split(id);
        if (parts == null) throw new IllegalArgumentException("Invalid id: " + id);
        return (ResourceKey<T>) KEYS.computeIfAbsent(parts[0] + ":" + parts[1], ResourceKey::new);
    }

    /** The key of an id in a registry; the stand-in keeps one key per id, whatever the registry. */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return of(location.toString());
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return of(location.toString());
    }

    public ResourceLocation location() { return ResourceLocation.tryParse(id); }

    public Identifier identifier() { return Identifier.tryParse(id); }

    @Override public String toString() { return id; }

    @Override public boolean equals(Object o) { return o instanceof ResourceKey<?> k && id.equals(k.id); }

    @Override public int hashCode() { return id.hashCode(); }
}
