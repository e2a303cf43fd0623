package net.minecraft.client;

/** Stand-in for Minecraft's Options: the key mappings the game knows. */
public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
