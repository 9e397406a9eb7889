/*
 * Supplies Brigadier command suggestions of player names, combining everyone online with a cache
 * of names from the data store that is refreshed at most every 30 seconds. Online names come
 * first, and the insertion-ordered set drops duplicates before the builder filters the list
 * against the typed input.
 */
package net.drameto.essential_core.util;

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
import net.drameto.essential_core.Essentialcore;

public final class PlayerNameSuggestions {
    private static final long REFRESH_INTERVAL_MS = 30_000L;
    /**
     * Starting at zero makes the first suggestion request trigger a refresh.
     */
    private static volatile long lastRefreshMs = 0L;
    private static volatile Set<String> cachedOfflineNames = Collections.emptySet();

    private PlayerNameSuggestions() {
    }

    public static CompletableFuture<Suggestions> suggest(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        MinecraftServer server = context.getSource().getServer();
        refreshOfflineNamesIfNeeded();

        Set<String> names = new LinkedHashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            names.add(player.getGameProfile().name());
        }
        names.addAll(cachedOfflineNames);

        return SharedSuggestionProvider.suggest(names, builder);
    }

    private static void refreshOfflineNamesIfNeeded() {
        long now = System.currentTimeMillis();
        if (now - lastRefreshMs < REFRESH_INTERVAL_MS) {
            return;
        }
        // The timestamp is set before the data-store check, so a missing store or an empty result
        // still waits 30 seconds before the next attempt.
        lastRefreshMs = now;
        if (Essentialcore.getInstance().getDataStore() == null) {
            return;
        }
        Set<String> names = Essentialcore.getInstance().getDataStore().fetchDistinctPlayerNames();
        // An empty result keeps the previous cache rather than clearing it.
        if (!names.isEmpty()) {
            cachedOfflineNames = names;
        }
    }
}
