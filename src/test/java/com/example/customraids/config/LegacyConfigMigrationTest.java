/*
 * Checks files written under older names and what binding the common spec does to the current
 * TOML. A legacy raid JSON is moved to the current name and loaded, unless a current file exists,
 * in which case the legacy file is left alone. A legacy common TOML, once migrated, supplies the
 * values the spec reads. Binding a current TOML resets out-of-range values and writes missing keys
 * with their comments. The game directory is a JUnit temp directory set once for the class, and
 * each test empties its config folder first.
 */
package com.example.customraids.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyConfigMigrationTest {
    /**
     * The temp directory is static, so one game directory is shared by all tests.
     */
    @TempDir
    static Path gameDir;
    static Path configDir;

    @BeforeAll
    static void pointGameDir() {
        // Points FML at the temp directory before any test resolves the config path.
        FMLPaths.loadAbsolutePaths(gameDir);
        configDir = FMLPaths.CONFIGDIR.get();
    }

    @BeforeEach
    void clearConfig() throws IOException {
        Files.createDirectories(configDir);
        // Only entries directly in the config folder are deleted.
        for (File file : configDir.toFile().listFiles()) {
            Files.delete(file.toPath());
        }
    }

    @Test
    void legacyRaidFileIsMovedAndLoaded() throws IOException {
        write("minecoloniescustomraids-raids.json", "{\"raidTypes\":[{\"id\":\"frost_giants\"}]}");
        DynamicRaidTypeManager.reload();

        // The legacy raid is loaded, and the file is moved rather than copied.
        assertEquals("frost_giants", DynamicRaidTypeManager.listAll().get(0).id);
        assertTrue(Files.exists(configDir.resolve("mccustomraids-raids.json")));
        assertFalse(Files.exists(configDir.resolve("minecoloniescustomraids-raids.json")));
    }

    @Test
    void legacyCommonConfigTakesEffect() throws IOException {
        write("customraids-common.toml", "[\"Custom Raid Settings\"]\nenableRaidCommands = false\n");
        // The migration runs first, so registering afterwards binds the spec to the file it
        // produced, which gives enableRaidCommands false.
        LegacyConfigMigration.migrateCommonConfig("mccustomraids");
        new ModContainer("mccustomraids").registerConfig(ModConfig.Type.COMMON, CustomRaidConfig.COMMON_SPEC);

        assertFalse(CustomRaidConfig.ENABLE_RAID_COMMANDS.get());
    }

    @Test
    void currentRaidFileWinsAndLegacyIsLeftAlone() throws IOException {
        final String legacy = "{\"raidTypes\":[{\"id\":\"frost_giants\"}]}";
        write("minecoloniescustomraids-raids.json", legacy);
        write("mccustomraids-raids.json", "{\"raidTypes\":[{\"id\":\"ice_wraiths\"}]}");
        DynamicRaidTypeManager.reload();

        // Only the current file's raid is loaded, and the legacy text is unchanged byte for byte.
        assertEquals(1, DynamicRaidTypeManager.listAll().size());
        assertEquals("ice_wraiths", DynamicRaidTypeManager.listAll().get(0).id);
        assertEquals(legacy, Files.readString(configDir.resolve("minecoloniescustomraids-raids.json")));
    }

    @Test
    void bindingWritesMissingKeysAndResetsOutOfRangeValues() throws IOException {
        // raidChance 0 is out of range and is reset to 100; enableCustomRaids is missing and is
        // written with its comment and default.
        write("mccustomraids-common.toml", "[\"Custom Raid Settings\"]\nraidChance = 0\n");
        new ModContainer("mccustomraids").registerConfig(ModConfig.Type.COMMON, CustomRaidConfig.COMMON_SPEC);

        assertEquals(100, CustomRaidConfig.RAID_CHANCE.get());
        assertTrue(CustomRaidConfig.ENABLE_CUSTOM_RAIDS.get());
        final String written = Files.readString(configDir.resolve("mccustomraids-common.toml"));
        assertTrue(written.contains("raidChance = 100"));
        assertTrue(written.contains("#Enable custom raids on Minecolonies"));
        assertTrue(written.contains("enableCustomRaids = true"));
    }

    private static void write(String name, String text) throws IOException {
        Files.writeString(configDir.resolve(name), text);
    }
}
