/** Stand-in for Brigadier's BoolArgumentType: exactly {@code true} or {@code false}. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class BoolArgumentType implements ArgumentType<Boolean> {

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        // Quotes are not read here, unlike Brigadier, which also accepts a quoted true or false.
        String word = reader.readUnquotedString();
        if (!word.equals("true") && !word.equals("false")) {
            throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + word + "'");
        }
        return word.equals("true");
    }
}
