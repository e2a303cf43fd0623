package net.neoforged.fml.config;

/** Stand-in for FML's ModConfig: only the COMMON type is used. */
public class ModConfig {
    public enum Type {
        COMMON
    }
}
