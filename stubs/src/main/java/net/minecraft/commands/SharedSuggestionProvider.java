package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's SharedSuggestionProvider: suggests the candidates that start with what was typed. */
public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        final String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            // Only a prefix of the whole candidate matches here, unlike Minecraft, which also
            // matches the typed text right after an underscore, so "golem" would find "iron_golem"
            // there.
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest(candidates::iterator, builder);
    }

    /** An id matches on its full form or, for the minecraft namespace, on its path alone. */
    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        final String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (ResourceLocation id : ids) {
            if (id.toString().startsWith(typed) || ("minecraft".equals(id.getNamespace()) && id.getPath().startsWith(typed))) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    }
}
