package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/** Stand-in for Minecraft's Component: plain chat text. */
public interface Component {
    String getString();

    static Component literal(String text) {
        return new Component() {
            @Override
            public String getString() {
                return text;
            }

            @Override
            public String toString() {
                // toString gives the bare text here, unlike Minecraft's components, which print
                // their structure.
                return text;
            }
        };
    }

    default FormattedCharSequence getVisualOrderText() {
        final String text = getString();
        return () -> text;
    }
}
