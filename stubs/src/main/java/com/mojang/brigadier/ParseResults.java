/** Stand-in for Brigadier's ParseResults: how far parse got, kept for execute and for suggestions. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;

public class ParseResults<S> {

    /** Nodes matched word by word, with the input position each word started at. */
    final List<CommandNode<S>> nodes = new ArrayList<>();
    final List<Integer> starts = new ArrayList<>();
    /** Why each argument tried at the word that matched nothing rejected it. */
    final List<CommandSyntaxException> exceptions = new ArrayList<>();
    final CommandContext<S> context;
    /** Stops before the word nothing matched (or a trailing space); all input was used when it cannot read. */
    final StringReader reader;

    ParseResults(CommandContext<S> context, StringReader reader) {
        this.context = context;
        this.reader = reader;
    }
}
