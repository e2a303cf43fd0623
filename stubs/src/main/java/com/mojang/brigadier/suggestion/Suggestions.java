/** Stand-in for Brigadier's Suggestions: distinct completions sorted case-insensitively. */
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class Suggestions {

    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = list;
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    /** Joins several nodes' completions; two nodes may offer the same text, which is kept once. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        TreeMap<String, Suggestion> sorted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER.thenComparing(s -> s));
        input.forEach(suggestions -> suggestions.list.forEach(s -> sorted.putIfAbsent(s.getText(), s)));
        return new Suggestions(new ArrayList<>(sorted.values()));
    }
}
