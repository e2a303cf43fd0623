/** Stand-in for Brigadier's CommandSyntaxException: a plain message, no position context. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
