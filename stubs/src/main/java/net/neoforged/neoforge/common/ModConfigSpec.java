// Stand-in for NeoForge's ModConfigSpec: typed config values defined by a Builder, loaded from a TOML file (night-config).
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.neoforged.fml.config.IConfigSpec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> tableComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> tableComments) {
        this.values = List.copyOf(values);
        this.tableComments = Map.copyOf(tableComments);
    }

    /**
     * Stand-in: writes the file with every default and comment if it is missing, then reads it. A value
     * that is missing, of the wrong type or out of range answers its default.
     */
    public void load(Path file) {
        try {
            if (!Files.exists(file)) writeDefaults(file);
            try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().build()) {
                config.load();
                for (ConfigValue<?> value : values) {
                    Object raw;
                    try {
                        raw = config.get(value.path);
                    } catch (RuntimeException e) {
                        raw = null;
                    }
                    // Values are corrected only in memory: the file is written only when it is
                    // absent, so a bad or missing entry stays as it is on disk, whereas NeoForge
                    // rewrites the file with corrected values.
                    value.set(raw);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load config " + file, e);
        }
    }

    private void writeDefaults(Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            config.set(value.path, value.defaultValue);
            if (value.comment != null) config.setComment(value.path, value.comment);
        }
        tableComments.forEach((path, comment) -> {
            if (config.contains(path)) config.setComment(path, comment);
        });
        TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> tableComments = new LinkedHashMap<>();
        private String comment;

        /** The comment of the next value (or table, before push); repeated calls add lines. */
        public Builder comment(String comment) {
            this.comment = this.comment == null ? comment : this.comment + "\n" + comment;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) tableComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalArgumentException("Attempted to pop off more elements than have been pushed");
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        /**
         * The key becomes a single path element even if it contains dots, whereas NeoForge's
         * Builder splits a dotted key into nested tables.
         */
        private List<String> pathOf(String key) {
            List<String> full = new ArrayList<>(path);
            full.add(key);
            return List.copyOf(full);
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(key), defaultValue, comment, min, max));
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(pathOf(key), defaultValue, comment));
        }

        /** A list whose every element passes elementValidator. */
        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(pathOf(key), defaultValue, comment,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator) ? (List<? extends T>) List.copyOf(list) : null));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, tableComments);
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> converter;
        private volatile T value;
        private volatile boolean loaded;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, T> converter) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.converter = converter;
        }

        /** The loaded value; throws IllegalStateException before the config is loaded. */
        public T get() {
            if (!loaded) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return value;
        }

        // The converter gives null for a value of the wrong type or out of range.
        void set(Object raw) {
            // NeoForge's ConfigValue has a public set that stores a new value in the loaded
            // config, while this one is package-private and only takes what load read from the
            // file.
            T converted = raw == null ? null : converter.apply(raw);
            value = converted != null ? converted : defaultValue;
            loaded = true;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max ? ((Number) raw).intValue() : null);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean b ? b : null);
        }
    }
}
