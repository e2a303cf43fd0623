package net.minecraft.client.gui;

/** Stand-in for Minecraft's Font: 6 px per character. */
public class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}
