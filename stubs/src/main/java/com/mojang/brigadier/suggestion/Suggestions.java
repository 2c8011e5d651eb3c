// Stand-in for Brigadier's Suggestions: the completions offered for the word being typed, sorted, without duplicates.
package com.mojang.brigadier.suggestion;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(Collection<Suggestion> suggestions) {
        this.list = suggestions.stream().distinct()
                .sorted(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    @Override
    public String toString() {
        return "Suggestions" + list;
    }
}
