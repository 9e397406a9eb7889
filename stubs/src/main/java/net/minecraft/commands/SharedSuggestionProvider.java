// Stand-in for Minecraft's SharedSuggestionProvider: only the static suggest helper.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    /** Suggests each name whose lower case starts with the lower-cased remaining text. */
    static CompletableFuture<Suggestions> suggest(Iterable<String> names, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        for (String name : names) {
            if (name.toLowerCase(Locale.ROOT).startsWith(remaining)) builder.suggest(name);
        }
        return builder.buildFuture();
    }
}
