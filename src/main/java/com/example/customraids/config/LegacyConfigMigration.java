package com.example.customraids.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Earlier releases wrote their config files under the mod's former names. Moving such a file to
 * the current name before it is first read keeps an older install's settings and raids.
 */
public final class LegacyConfigMigration {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The names the commands still answer to. The first one with a file wins.
     */
    private static final List<String> FORMER_IDS = List.of("minecoloniescustomraids", "customraids");

    private LegacyConfigMigration() {
    }

    public static void migrateCommonConfig(String modId) {
        migrate(modId, "-common.toml");
    }

    public static void migrateRaidConfig(String modId) {
        migrate(modId, "-raids.json");
    }

    /**
     * An existing current file always wins, so a migration happens once and never replaces what
     * this version wrote. A failed move is only logged: the mod then starts from its defaults.
     */
    private static void migrate(String modId, String suffix) {
        final Path configDir = FMLPaths.CONFIGDIR.get();
        final Path current = configDir.resolve(modId + suffix);
        if (Files.exists(current)) {
            return;
        }

        for (String formerId : FORMER_IDS) {
            final Path legacy = configDir.resolve(formerId + suffix);
            if (!Files.isRegularFile(legacy)) {
                continue;
            }

            try {
                Files.move(legacy, current);
                LOGGER.info("Migrated legacy config {} to {}", legacy.getFileName(), current.getFileName());
            } catch (IOException ex) {
                LOGGER.error("Could not migrate legacy config {}: {}", legacy.getFileName(), ex.getMessage());
            }
            return;
        }
    }
}
