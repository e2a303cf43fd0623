/** Stand-in for Brigadier's CommandDispatcher: walks space-separated words down the tree, runs and completes them. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    /**
     * Each word goes to the visible literal of that name, else to the first visible argument that
     * parses it. Nodes whose requirement fails for the source are skipped, as if absent.
     */
    public ParseResults<S> parse(String command, S source) {
        Map<String, Object> arguments = new HashMap<>();
        StringReader reader = new StringReader(command);
        ParseResults<S> parse = new ParseResults<>(new CommandContext<>(source, arguments), reader);
        CommandNode<S> node = root;
        while (reader.canRead()) {
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            CommandNode<S> next = node.getChild(word);
            if (!(next instanceof LiteralCommandNode && next.canUse(source))) {
                next = null;
                for (CommandNode<S> child : node.getChildren()) {
                    // Only the first argument that parses is taken, unlike Brigadier, which tries
                    // every argument child and keeps the best-ranked parse.
                    if (next == null && !word.isEmpty() && child instanceof ArgumentCommandNode<S, ?> argument
                            && child.canUse(source)) {
                        reader.setCursor(start);
                        try {
                            arguments.put(child.getName(), argument.getType().parse(reader));
                            next = child;
                        } catch (CommandSyntaxException e) {
                            parse.exceptions.add(e);
                        }
                    }
                }
            }
            if (next == null) {
                reader.setCursor(start);
                break;
            }
            parse.exceptions.clear();
            parse.nodes.add(next);
            parse.starts.add(start);
            node = next;
            if (!reader.canRead(2)) {
                break;
            }
            reader.skip();
        }
        return parse;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        boolean none = parse.nodes.isEmpty();
        if (parse.reader.canRead()) {
            // The first recorded exception is thrown even when several arguments failed; Brigadier
            // throws an argument's own exception only when exactly one failed.
            if (!parse.exceptions.isEmpty()) {
                throw parse.exceptions.get(0);
            }
            throw new CommandSyntaxException(none ? "Unknown command" : "Incorrect argument for command");
        }
        Command<S> command = none ? null : parse.nodes.get(parse.nodes.size() - 1).getCommand();
        if (command == null) {
            throw new CommandSyntaxException(none ? "Unknown command" : "Unknown or incomplete command");
        }
        return command.run(parse.context);
    }

    /**
     * Completes the end of the input. A last word with no space after it is still being typed, so it
     * is completed among its siblings; otherwise the last matched node's children are offered.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.reader.getString();
        CommandContext<S> context = parse.context;
        int last = parse.nodes.size() - 1;
        int end = last < 0 ? -1 : input.indexOf(' ', parse.starts.get(last));
        boolean typing = last >= 0 && end < 0;
        int start = typing ? parse.starts.get(last) : end + 1;
        int depth = typing ? last - 1 : last;
        CommandNode<S> parent = depth < 0 ? root : parse.nodes.get(depth);
        List<Suggestions> found = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            if (child instanceof ArgumentCommandNode<S, ?> argument) {
                // An argument without its own provider offers nothing here, unlike Brigadier,
                // which asks the type, so a bool argument would offer true and false.
                if (argument.getCustomSuggestions() != null) {
                    try {
                        found.add(argument.getCustomSuggestions().getSuggestions(context, builder).join());
                    } catch (CommandSyntaxException ignored) {
                        // A provider that cannot suggest here offers nothing.
                    }
                }
            } else if (child.getName().toLowerCase().startsWith(builder.getRemainingLowerCase())) {
                found.add(builder.suggest(child.getName()).build());
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(input, found));
    }
}
