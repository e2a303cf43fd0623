package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for FML's FMLPaths: the game directory and the config folder under it. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /**
     * Read on every get, so a host or test points the mod at its folder before any mod class
     * keeps a path.
     */
    public static void loadAbsolutePaths(Path rootPath) {
        gameDir = rootPath.toAbsolutePath().normalize();
    }

    public Path get() {
        return gameDir.resolve(relative);
    }
}
