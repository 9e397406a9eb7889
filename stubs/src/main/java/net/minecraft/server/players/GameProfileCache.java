// Stand-in for Minecraft's GameProfileCache: every profile that has joined, by name (case-insensitive),
// kept in a JSON file (usercache.json: each profile's name and uuid), read at start and written on each add.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private static final Gson GSON = new Gson();
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Path file;

    /** One profile as the file holds it. */
    private record Entry(String name, String uuid) { }

    public GameProfileCache(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                for (Entry entry : GSON.fromJson(in, Entry[].class)) {
                    byName.put(entry.name().toLowerCase(Locale.ROOT), new GameProfile(UUID.fromString(entry.uuid()), entry.name()));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        try {
            Files.writeString(file, GSON.toJson(byName.values().stream().map(p -> new Entry(p.getName(), p.getId().toString())).toList()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Optional<GameProfile> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }
}
