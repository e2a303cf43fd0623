/*
 * Unit tests for the raid type store and its helpers: loading, defaulting and backing up the JSON
 * file; normalizing definitions as they are added; spawn-time windows; spawn plans; weighted raid
 * picks; title and message formatting; and a round trip through save and reload. A static block
 * points FML's paths at a new temp game directory before any test runs. Each test then deletes the
 * file and reloads, so it starts from a store holding only the default zombie_raid. rolling
 * supplies a RandomSource with fixed results, so counts and picks can be predicted.
 */
package com.example.customraids.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.example.customraids.config.DynamicRaidTypeManager.RaidSpawnEntry;
import com.example.customraids.config.DynamicRaidTypeManager.RaidTypeDefinition;
import com.example.customraids.config.DynamicRaidTypeManager.RaidWaveDefinition;
import com.example.customraids.config.DynamicRaidTypeManager.SpawnInstruction;

import net.minecraft.util.RandomSource;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DynamicRaidTypeManagerTest {
    /**
     * The file the manager reads and writes, in the config folder of the temp game directory.
     */
    private static final Path RAID_FILE;

    static {
        try {
            final Path gameDir = Files.createTempDirectory("raids");
            // This must run before the first reload, because the manager resolves its file through
            // FMLPaths.
            FMLPaths.loadAbsolutePaths(gameDir);
            RAID_FILE = gameDir.resolve("config/mccustomraids-raids.json");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Always rolls the given value, clamped into the bound. */
    private static RandomSource rolling(int value) {
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                // bound - 1 is the largest legal result; for example rolling(99) with bound 3
                // returns 2, the last slot.
                return Math.min(value, bound - 1);
            }

            @Override
            public double nextDouble() {
                return 0.5;
            }
        };
    }

    /**
     * Builds a raid with one entry made by createSpawnEntry, kept in a mutable list so tests can
     * add more entries.
     */
    private static RaidTypeDefinition raid(String id, String entity, int min, int max) {
        final RaidTypeDefinition def = new RaidTypeDefinition();
        def.id = id;
        def.spawnEntries = new ArrayList<>(List.of(DynamicRaidTypeManager.createSpawnEntry(entity, min, max)));
        return def;
    }

    /**
     * Sets the fields directly and skips createSpawnEntry, so odd counts reach the manager
     * unchanged.
     */
    private static RaidSpawnEntry entry(String entity, int min, int max) {
        final RaidSpawnEntry entry = new RaidSpawnEntry();
        entry.entityId = entity;
        entry.minCount = min;
        entry.maxCount = max;
        return entry;
    }

    @BeforeEach
    void freshFile() throws IOException {
        Files.deleteIfExists(RAID_FILE);
        DynamicRaidTypeManager.reload();
    }

    @Test
    void missingOrMalformedFileGivesTheDisabledDefaultRaidAndWritesIt() throws IOException {
        // A missing file yields only the default raid, and getById also finds it by its display
        // name.
        assertEquals(List.of("zombie_raid"), DynamicRaidTypeManager.listAll().stream().map(d -> d.id).toList());
        assertFalse(DynamicRaidTypeManager.getById("Zombie Raid").enabled);
        assertTrue(Files.readString(RAID_FILE).contains("\"zombie_raid\""));

        Files.writeString(RAID_FILE, "{ not json");
        DynamicRaidTypeManager.reload();
        assertEquals("zombie_raid", DynamicRaidTypeManager.listAll().get(0).id);
        // Unparseable text is kept verbatim in a .bak beside the file before the default raid
        // replaces it.
        assertEquals("{ not json", Files.readString(RAID_FILE.resolveSibling("mccustomraids-raids.json.bak")));

        // An entry without an id is dropped, and since no raid remains, the default is written
        // back.
        Files.writeString(RAID_FILE, "{\"raidTypes\":[{\"displayName\":\"no id\"}]}");
        DynamicRaidTypeManager.reload();
        assertEquals(1, DynamicRaidTypeManager.listAll().size());
        assertTrue(Files.readString(RAID_FILE).contains("\"zombie_raid\""));
    }

    @Test
    void normalizationFixesIdsLegacyFieldsCountsAndWaves() {
        final RaidTypeDefinition legacy = new RaidTypeDefinition();
        // The id is trimmed, its accent dropped, lowercased and given an underscore, becoming
        // eclair_raid; the display name is derived from it. The legacy single entity becomes an
        // entry, and its counts of 0 are raised to 1.
        legacy.id = " Éclair Raid";
        legacy.entityId = "Minecraft:Skeleton";
        legacy.minSpawnCount = 0;
        legacy.maxSpawnCount = 0;
        DynamicRaidTypeManager.addOrReplace(legacy);
        final RaidTypeDefinition loaded = DynamicRaidTypeManager.getById("eclair raid");
        assertEquals("eclair_raid", loaded.id);
        assertEquals("Eclair Raid", loaded.displayName);
        // The summary drops the minecraft: namespace and shows a single number when min equals
        // max.
        assertEquals("skeleton 1", DynamicRaidTypeManager.formatCompositionSummary(loaded));

        final RaidTypeDefinition waves = raid("waves", "minecraft:zombie", 1, 1);
        final RaidWaveDefinition boss = new RaidWaveDefinition();
        boss.id = "Final Boss";
        boss.advanceMode = "sideways";
        boss.killPercent = 150;
        boss.spawnEntries = new ArrayList<>(List.of(entry("", 0, 0), entry("minecraft:husk", 5, 2)));
        // The null wave is dropped; the blank wave is given the id wave_2, and the boss id is
        // slugged to final_boss.
        waves.waves = new ArrayList<>(java.util.Arrays.asList(null, new RaidWaveDefinition(), boss));
        DynamicRaidTypeManager.addOrReplace(waves);
        assertEquals(List.of("wave_2", "final_boss"), waves.waves.stream().map(w -> w.id).toList());
        // An unknown advance mode falls back to all-defeated, and a kill percent of 150 is capped
        // at 100.
        assertEquals(DynamicRaidTypeManager.ADVANCE_ALL_DEFEATED, boss.advanceMode);
        assertEquals(100, boss.killPercent);
        // The blank wave gets the default zombie 1-2. The entry with no entity becomes zombie 1,
        // and husk 5-2 becomes 5 because the max is raised to the min.
        assertEquals("[1] zombie 1-2, [2] zombie 1, [2] husk 5", DynamicRaidTypeManager.formatCompositionSummary(waves));
        // The raid totals are summed over all waves: minimums 1 + 1 + 5 = 7, maximums 2 + 1 + 5 =
        // 8.
        assertEquals(7, waves.minSpawnCount);
        assertEquals(8, waves.maxSpawnCount);
        assertEquals("minecraft:zombie", waves.spawnEntries.get(0).entityId);
    }

    @Test
    void spawnTimeModesAndTheCustomWindowThatWrapsPastMidnight() {
        final RaidTypeDefinition def = new RaidTypeDefinition();
        // A fresh definition rejects tick 12999 but accepts 37000, which wraps to 13000 of the
        // next day.
        assertFalse(DynamicRaidTypeManager.isAllowedAtWorldTime(def, 12999));
        assertTrue(DynamicRaidTypeManager.isAllowedAtWorldTime(def, 24000 + 13000));
        def.spawnTimeMode = "DAY_ONLY";
        // Negative times wrap too: -11001 + 24000 = 12999, which is still day.
        assertTrue(DynamicRaidTypeManager.isAllowedAtWorldTime(def, -11001));
        assertFalse(DynamicRaidTypeManager.isAllowedAtWorldTime(def, 13000));
        // A blank mode falls back to the legacy flags; with allowDaySpawn set, it gives
        // SPAWN_BOTH.
        def.spawnTimeMode = " ";
        def.allowDaySpawn = true;
        assertEquals(DynamicRaidTypeManager.SPAWN_BOTH, DynamicRaidTypeManager.normalizeSpawnTimeMode(def));
        def.spawnTimeMode = DynamicRaidTypeManager.SPAWN_CUSTOM;
        def.spawnTimeStart = 22000;
        def.spawnTimeEnd = 2000;
        // The window from 22000 to 2000 wraps past midnight: 23000 is inside, the end tick 2000 is
        // included, and 12000 is outside.
        assertTrue(DynamicRaidTypeManager.isAllowedAtWorldTime(def, 23000));
        assertTrue(DynamicRaidTypeManager.isAllowedAtWorldTime(def, 2000));
        assertFalse(DynamicRaidTypeManager.isAllowedAtWorldTime(def, 12000));
        assertEquals("Spawn: Custom 22000-2000", DynamicRaidTypeManager.formatSpawnTimeModeLabel(def));
        // Cycling from the custom mode wraps back to night only.
        DynamicRaidTypeManager.cycleSpawnTimeMode(def);
        assertEquals(DynamicRaidTypeManager.SPAWN_NIGHT_ONLY, def.spawnTimeMode);
    }

    @Test
    void randomAndForcedSpawnPlans() {
        final RaidTypeDefinition def = raid("plan", "minecraft:zombie", 2, 4);
        def.spawnEntries.add(entry("minecraft:unknown_mob", 1, 1));
        def.spawnEntries.add(entry("minecraft:skeleton", 3, 3));
        DynamicRaidTypeManager.addOrReplace(def);

        // rolling(99) clamps every roll to the top, so zombie gets 4. The unknown mob is left out,
        // and skeleton's fixed 3 stays. With the flag true, the same roll gives zombie its minimum
        // of 2.
        assertEquals(List.of(new SpawnInstruction("minecraft:zombie", 4), new SpawnInstruction("minecraft:skeleton", 3)),
                DynamicRaidTypeManager.resolveSpawnPlan(def, rolling(99), false));
        assertEquals(List.of(new SpawnInstruction("minecraft:zombie", 2), new SpawnInstruction("minecraft:skeleton", 3)),
                DynamicRaidTypeManager.resolveSpawnPlan(def, rolling(99), true));
        // A forced count puts all 7 on the first entry. A count of 0 instead yields two
        // instructions, one for each known mob.
        assertEquals(List.of(new SpawnInstruction("minecraft:zombie", 7)), DynamicRaidTypeManager.resolveForcedSpawnPlan(def, 7));
        assertEquals(2, DynamicRaidTypeManager.resolveForcedSpawnPlan(def, 0).size());
        // Asking for wave index 1 of a raid that has no waves gives an empty plan.
        assertEquals(List.of(), DynamicRaidTypeManager.resolveSpawnPlanForWave(def, 1, rolling(0), false));
    }

    @Test
    void weightedPickHonoursLevelTimeAndWeight() {
        // The default raid is disabled, so it is enabled here to take part in the picks.
        DynamicRaidTypeManager.getById("zombie_raid").enabled = true;
        final RaidTypeDefinition heavy = raid("heavy", "minecraft:husk", 1, 1);
        heavy.weight = 10;
        heavy.minColonyRaidLevel = 0;
        DynamicRaidTypeManager.addOrReplace(heavy);
        final RaidTypeDefinition day = raid("day", "minecraft:spider", 1, 1);
        day.spawnTimeMode = DynamicRaidTypeManager.SPAWN_DAY_ONLY;
        day.minColonyRaidLevel = 0;
        DynamicRaidTypeManager.addOrReplace(day);

        // Weights at night: zombie_raid 5 then heavy 10.
        assertEquals("zombie_raid", DynamicRaidTypeManager.pickRandomEligible(rolling(4), 25).id);
        assertEquals("heavy", DynamicRaidTypeManager.pickRandomEligible(rolling(5), 25).id);
        // At level 24 zombie_raid drops out, so a roll of 0 already lands on heavy.
        assertEquals("heavy", DynamicRaidTypeManager.pickRandomEligible(rolling(0), 24).id);
        // At tick 6000, daytime, the day-only raid is eligible, and the roll clamped to the top of
        // the range lands on it.
        assertEquals("day", DynamicRaidTypeManager.pickRandomEligible(rolling(99), 24, 6000).id);
        heavy.enabled = false;
        // With heavy disabled, zombie_raid below its level and the day raid excluded at night,
        // nothing is eligible and the pick is null.
        assertNull(DynamicRaidTypeManager.pickRandomEligible(rolling(0), 24));
    }

    @Test
    void titlesAndMessagePlaceholders() {
        final RaidTypeDefinition def = raid("frost", "minecraft:stray", 2, 2);
        final RaidWaveDefinition second = DynamicRaidTypeManager.createDefaultWave();
        second.displayName = "Blizzard";
        def.waves = new ArrayList<>(List.of(DynamicRaidTypeManager.createDefaultWave(), second));
        DynamicRaidTypeManager.addOrReplace(def);

        // Without a definition, the title is only "title - location" with no wave part.
        assertEquals("Frost - North", DynamicRaidTypeManager.formatRaidTitleWithWave(null, "Frost", "North", 0, 1));
        assertEquals("Frost - North — Blizzard (2/2)", DynamicRaidTypeManager.formatRaidTitleWithWave(def, "Frost", "North", 1, 2));
        // A blank location drops the " - North" part, and an unnamed wave is shown as Wave 1.
        assertEquals("Frost — Wave 1 (1/2)", DynamicRaidTypeManager.formatRaidTitleWithWave(def, "Frost", "", 0, 2));
        // The level -5 is shown as 0. Wave index 1 is shown as 2. A total of 0 is shown as the
        // definition's two waves. The progress arguments 8 and 2 give 75%, as (8 - 2) / 8 does.
        final String message = DynamicRaidTypeManager.formatRaidMessage(def,
                "{raid}|{title}|{entity}|{count}|{level}|{wave}/{wave_total} {wave_name} {wave_progress}%",
                "Frost", "East", -5, 3, List.of(new SpawnInstruction("minecraft:stray", 3)), 1, 0, 8, 2);
        assertEquals("Frost|Frost - East|stray x3|3|0|2/2 Blizzard 75%", message);
        // With only a zero-count instruction, the placeholder lists the wave composition (default
        // waves are zombie 1-2, not the raid's stray) plus the given total.
        assertEquals("[1] zombie 1-2, [2] zombie 1-2 (4 total)",
                DynamicRaidTypeManager.formatEntityPlaceholder(def, 4, List.of(new SpawnInstruction("minecraft:stray", 0))));
        // Without a definition, the entity is "unknown" and the waves are shown as 1/1.
        assertEquals("Ice - East: unknown, wave 1/1",
                DynamicRaidTypeManager.formatRaidEndMessage(null, "{title}: {entity}, wave {wave}/{wave_total}", "Ice", "East"));
    }

    @Test
    void savedRaidsLoadBackTheSame() {
        final RaidTypeDefinition def = raid("round_trip", "minecraft:witch", 2, 3);
        // The blank command is dropped and the other one is trimmed.
        def.victoryCommands = new ArrayList<>(List.of(" say won ", ""));
        def.minecoloniesRaidType = " Norsemen_Raid ";
        final RaidWaveDefinition wave = DynamicRaidTypeManager.createDefaultWave();
        wave.advanceMode = DynamicRaidTypeManager.ADVANCE_TIMEOUT;
        wave.maxDurationSeconds = 30;
        // CRLF and empty lines are split away, and each line is trimmed.
        wave.endCommands = DynamicRaidTypeManager.parseMultilineCommands("say a\r\n\n say b");
        // getWave(def, 0) on a raid with no waves yields a first wave built from the raid's own
        // witch 2-3 entry.
        def.waves = new ArrayList<>(List.of(DynamicRaidTypeManager.getWave(def, 0), wave));
        DynamicRaidTypeManager.addOrReplace(def);

        // The reload reads the definition back from disk, so the checks below see what was saved.
        DynamicRaidTypeManager.reload();
        final RaidTypeDefinition loaded = DynamicRaidTypeManager.getById("round_trip");
        assertEquals(List.of("say won"), loaded.victoryCommands);
        assertEquals("norsemen_raid", loaded.minecoloniesRaidType);
        assertEquals("[1] witch 2-3, [2] zombie 1-2", DynamicRaidTypeManager.formatCompositionSummary(loaded));
        assertEquals(30, loaded.waves.get(1).maxDurationSeconds);
        assertEquals("say a\nsay b", DynamicRaidTypeManager.formatMultilineCommands(loaded.waves.get(1).endCommands));
        // Removing by display name succeeds, and the removal is saved, since the raid is gone
        // after the reload.
        assertTrue(DynamicRaidTypeManager.remove("Round Trip"));
        DynamicRaidTypeManager.reload();
        assertNull(DynamicRaidTypeManager.getById("round_trip"));
    }
}
