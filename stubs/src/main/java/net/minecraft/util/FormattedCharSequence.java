package net.minecraft.util;

/** Stand-in for Minecraft's FormattedCharSequence: one line of display text. */
@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
