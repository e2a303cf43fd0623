/** Stand-in for Brigadier's SuggestionsBuilder: collects completions for the input from {@code start} on. */
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {

    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getRemaining() {
        return input.substring(start);
    }

    public String getRemainingLowerCase() {
        return getRemaining().toLowerCase();
    }

    /** Text equal to what is already typed would complete nothing, so it is skipped. */
    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) {
            result.add(new Suggestion(text));
        }
        return this;
    }

    public Suggestions build() {
        return Suggestions.merge(input, List.of(new Suggestions(result)));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
