// Stand-in for Brigadier's Suggestions: the completions offered, in the order given, without repeated texts.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> list = new ArrayList<>();

    /**
     * This drops repeated texts and keeps the given order, whereas Brigadier's Suggestions.create
     * removes duplicates and also sorts them.
     */
    public Suggestions(List<Suggestion> suggestions) {
        Set<String> seen = new HashSet<>();
        for (Suggestion s : suggestions) {
            if (seen.add(s.getText())) list.add(s);
        }
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    public List<Suggestion> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }

    @Override public String toString() { return list.toString(); }
}
