/*
 * Supplies command-argument suggestions made of online player names followed by offline names read
 * from storage, deduplicated in that order by a LinkedHashSet. The offline names live in a static
 * cache that is refreshed at most once every 30 seconds, during a suggestion request and on the
 * calling thread.
 */
package net.drameto.nightcore.util;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.storage.BinaryStorageManager;

public final class PlayerNameSuggestions {
    private static final long REFRESH_INTERVAL_MS = 30_000L;
    private static volatile long lastRefreshMs = 0L;
    private static volatile Set<String> cachedOfflineNames = Collections.emptySet();

    private PlayerNameSuggestions() {}

    public static CompletableFuture<Suggestions> suggest(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        MinecraftServer server = context.getSource().getServer();
        refreshOfflineNamesIfNeeded();

        Set<String> names = new LinkedHashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            names.add(player.getGameProfile().getName());
        }
        names.addAll(cachedOfflineNames);

        // SharedSuggestionProvider.suggest filters the names against what the user has already
        // typed.
        return SharedSuggestionProvider.suggest(names, builder);
    }

    private static void refreshOfflineNamesIfNeeded() {
        long now = System.currentTimeMillis();
        // lastRefreshMs starts at 0, so the first call always refreshes. A call 10,000 ms after a
        // refresh returns early, since 10,000 < 30,000.
        if (now - lastRefreshMs < REFRESH_INTERVAL_MS) {
            return;
        }

        // The timestamp is set before the storage check, so a null or unready storage is not
        // retried for another 30 s.
        lastRefreshMs = now;
        BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
        if (storage == null || !storage.isReady()) {
            return;
        }

        Set<String> names = storage.fetchDistinctPlayerNames();
        // An empty result keeps the previous cache rather than clearing it.
        if (!names.isEmpty()) {
            cachedOfflineNames = names;
        }
    }
}
