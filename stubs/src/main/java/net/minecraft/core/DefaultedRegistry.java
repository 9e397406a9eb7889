// Stand-in for Minecraft's DefaultedRegistry: a fixed registry whose lookups answer a default entry for unknown ids.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultedRegistry<T> implements Registry<T> {
    private final Map<String, T> byKey = new LinkedHashMap<>();
    private final Map<T, String> keys = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private final String defaultKey;

    public DefaultedRegistry(String defaultKey) {
        this.defaultKey = ResourceLocation.tryParse(defaultKey).toString();
    }

    /** Stand-in: adds an entry (only while the registries are built). */
    public T register(String id, T value) {
        String key = ResourceLocation.tryParse(id).toString();
        // A repeated id overwrites the old entry without error, while Minecraft's registry rejects
        // duplicate keys. The value is still appended to byIndex, so getId finds its first index.
        byKey.put(key, value);
        keys.put(value, key);
        byIndex.add(value);
        return value;
    }

    private T defaultValue() { return byKey.get(defaultKey); }

    @Override public ResourceLocation getKey(T value) { return ResourceLocation.tryParse(keys.getOrDefault(value, defaultKey)); }

    @Override
    public int getId(T value) {
        int index = byIndex.indexOf(value);
        return index >= 0 ? index : byIndex.indexOf(defaultValue());
    }

    @Override public boolean containsKey(ResourceLocation id) { return id != null && byKey.containsKey(id.toString()); }

    @Override public boolean containsKey(Identifier id) { return id != null && byKey.containsKey(id.toString()); }

    @Override public T get(ResourceLocation id) { return byKey.getOrDefault(String.valueOf(id), defaultValue()); }

    @Override public T getValue(Identifier id) { return byKey.getOrDefault(String.valueOf(id), defaultValue()); }

    @Override
    public T byId(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null ? null : byKey.get(key.toString());
    }

    @Override public Set<String> ids() { return Collections.unmodifiableSet(byKey.keySet()); }
}
