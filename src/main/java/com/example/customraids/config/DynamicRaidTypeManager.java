/*
 * Loads raid type definitions from mccustomraids-raids.json in the config directory and answers
 * the mod's queries about them: which raid may start at a given time and colony level, what each
 * wave spawns, and how chat messages and UI labels read. A static map keyed by normalized id is
 * filled lazily by the first synchronized call through ensureLoaded. Each call that changes the
 * map (remove, addOrReplace) writes the whole map back to disk. Every stored definition first
 * passes through normalize, which fills blanks, clamps numbers and ensures at least one wave with
 * at least one spawn entry, so later readers can take the first wave directly.
 */
package com.example.customraids.config;

import com.example.customraids.CustomRaidsMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DynamicRaidTypeManager {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Pretty printing keeps the saved file readable and easy to edit by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, when the class initializes, against the loader's config directory.
     */
    private static final Path RAID_FILE = FMLPaths.CONFIGDIR.get().resolve("mccustomraids-raids.json");

    /**
     * These are the only spawn modes normalizeSpawnTimeMode keeps; any other text in the file
     * reads as night_only.
     */
    public static final String SPAWN_NIGHT_ONLY = "night_only";
    public static final String SPAWN_DAY_ONLY = "day_only";
    public static final String SPAWN_BOTH = "both";
    public static final String SPAWN_CUSTOM = "custom";

    /**
     * These are the only advance modes normalizeAdvanceMode keeps; any other text reads as
     * all_defeated.
     */
    public static final String ADVANCE_ALL_DEFEATED = "all_defeated";
    public static final String ADVANCE_PERCENT_KILLED = "percent_killed";
    public static final String ADVANCE_TIMEOUT = "timeout";
    public static final String ADVANCE_ANY = "any";

    /**
     * A folded world tick at or past this value counts as night in isAllowedAtWorldTime. The short
     * pickRandomEligible overload also assumes this time.
     */
    public static final long NIGHT_START_TICK = 13000L;

    public static final long DAY_CHECK_TICK = 6000L;
    /**
     * The last tick of the 24000-tick day; custom window bounds are clamped into 0..23999.
     */
    public static final int MAX_WORLD_TIME_TICK = 23999;

    /**
     * Insertion order is kept, so listAll, saving and the weighted pick all walk raids in file or
     * add order. Putting an existing key again keeps that key's original position.
     */
    private static final Map<String, RaidTypeDefinition> RAID_TYPES = new LinkedHashMap<>();

    /**
     * Read and written only inside synchronized static methods, so the class lock guards it
     * together with the map.
     */
    private static boolean loaded = false;

    private DynamicRaidTypeManager() {
    }

    /**
     * The flag is set only after loadFromDisk returns, so an unchecked exception during loading
     * leaves it false and the next call tries again.
     */
    public static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }

        loadFromDisk();
        loaded = true;
    }

    /**
     * Drops the in-memory map and rereads the file. Definitions handed out earlier stay as
     * detached objects.
     */
    public static synchronized void reload() {
        loaded = false;
        RAID_TYPES.clear();
        ensureLoaded();
    }

    /**
     * The list is a fresh copy, but its elements are the live stored definitions. Changing one
     * changes the map, yet nothing reaches disk until addOrReplace or remove saves.
     */
    public static synchronized List<RaidTypeDefinition> listAll() {
        ensureLoaded();
        return new ArrayList<>(RAID_TYPES.values());
    }

    /**
     * The lookup key goes through the same normalizeId as stored ids, so "Zombie Raid" finds
     * "zombie_raid".
     */
    public static synchronized RaidTypeDefinition getById(String id) {
        ensureLoaded();
        if (id == null) {
            return null;
        }
        return RAID_TYPES.get(normalizeId(id));
    }

    /**
     * Writes the file only when an entry was actually removed.
     */
    public static synchronized boolean remove(String id) {
        ensureLoaded();
        if (id == null) {
            return false;
        }
        final RaidTypeDefinition removed = RAID_TYPES.remove(normalizeId(id));
        if (removed != null) {
            saveToDisk();
            return true;
        }
        return false;
    }

    /**
     * The definition is normalized in place and that same object is stored and returned. An id
     * that normalizes to an existing key replaces that raid but keeps its position in the map.
     */
    public static synchronized RaidTypeDefinition addOrReplace(RaidTypeDefinition def) {
        ensureLoaded();
        if (def == null) {
            return null;
        }

        normalize(def);
        RAID_TYPES.put(def.id, def);
        saveToDisk();
        return def;
    }

    /**
     * Needs the definition enabled and at least one entity id in the first wave that exists in the
     * entity-type registry. Later waves are not checked here. Does not trigger loading, so it
     * works on any definition object.
     */
    public static synchronized boolean isEligible(RaidTypeDefinition def) {
        if (def == null || !def.enabled) {
            return false;
        }

        ensureWaves(def);
        final RaidWaveDefinition firstWave = def.waves.get(0);
        ensureWaveSpawnEntries(firstWave);
        for (RaidSpawnEntry entry : firstWave.spawnEntries) {
            if (isEntityTypeValid(entry.entityId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns on the first raid that is eligible and allowed at this time. Unlike
     * pickRandomEligible, it ignores the colony raid level.
     */
    public static synchronized boolean hasEligibleRaidsAtTime(long timeOfDay) {
        ensureLoaded();

        for (RaidTypeDefinition def : RAID_TYPES.values()) {
            if (isEligible(def) && isAllowedAtWorldTime(def, timeOfDay)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects distinct clamped start ticks of eligible custom-window raids in map order; two
     * raids that both start at 18000 yield one entry.
     */
    public static synchronized List<Integer> getCustomSpawnWindowStarts() {
        ensureLoaded();

        final List<Integer> starts = new ArrayList<>();
        for (RaidTypeDefinition def : RAID_TYPES.values()) {
            if (!isEligible(def) || !SPAWN_CUSTOM.equals(normalizeSpawnTimeMode(def))) {
                continue;
            }

            final int start = clampWorldTimeTick(def.spawnTimeStart);
            if (!starts.contains(start)) {
                starts.add(start);
            }
        }

        return starts;
    }

    /**
     * Custom mode shows the clamped bounds, for example "Spawn: Custom 18000-2000".
     */
    public static String formatSpawnTimeModeLabel(RaidTypeDefinition def) {
        return switch (normalizeSpawnTimeMode(def)) {
            case SPAWN_DAY_ONLY -> "Spawn: Day only";
            case SPAWN_BOTH -> "Spawn: Day & night";
            case SPAWN_CUSTOM -> "Spawn: Custom " + clampWorldTimeTick(def.spawnTimeStart)
                    + "-" + clampWorldTimeTick(def.spawnTimeEnd);
            default -> "Spawn: Night only";
        };
    }

    /**
     * Steps night_only → day_only → both → custom → night_only. Unknown text normalizes to
     * night_only first, so it moves to day_only.
     */
    public static void cycleSpawnTimeMode(RaidTypeDefinition def) {
        if (def == null) {
            return;
        }

        def.spawnTimeMode = switch (normalizeSpawnTimeMode(def)) {
            case SPAWN_NIGHT_ONLY -> SPAWN_DAY_ONLY;
            case SPAWN_DAY_ONLY -> SPAWN_BOTH;
            case SPAWN_BOTH -> SPAWN_CUSTOM;
            default -> SPAWN_NIGHT_ONLY;
        };
    }

    /**
     * A blank mode falls back to the allowDaySpawn flag. Otherwise case and surrounding spaces are
     * ignored, so " Custom " gives "custom", and unknown text gives night_only.
     */
    public static String normalizeSpawnTimeMode(RaidTypeDefinition def) {
        if (def == null) {
            return SPAWN_NIGHT_ONLY;
        }

        if (def.spawnTimeMode == null || def.spawnTimeMode.isBlank()) {
            return def.allowDaySpawn ? SPAWN_BOTH : SPAWN_NIGHT_ONLY;
        }

        final String mode = def.spawnTimeMode.trim().toLowerCase(Locale.ROOT);
        return switch (mode) {
            case SPAWN_DAY_ONLY, SPAWN_BOTH, SPAWN_CUSTOM -> mode;
            default -> SPAWN_NIGHT_ONLY;
        };
    }

    /**
     * floorMod folds any absolute or negative time into 0..23999. For example, 37000 becomes 13000
     * (night) and -1000 becomes 23000. Day only means a folded tick below 13000.
     */
    public static boolean isAllowedAtWorldTime(RaidTypeDefinition def, long timeOfDay) {
        if (def == null) {
            return false;
        }

        final long tick = Math.floorMod(timeOfDay, 24000L);
        return switch (normalizeSpawnTimeMode(def)) {
            case SPAWN_DAY_ONLY -> tick < NIGHT_START_TICK;
            case SPAWN_BOTH -> true;
            case SPAWN_CUSTOM -> isTimeInCustomRange(tick, def.spawnTimeStart, def.spawnTimeEnd);
            default -> tick >= NIGHT_START_TICK;
        };
    }

    public static int clampWorldTimeTick(int tick) {
        return Math.max(0, Math.min(MAX_WORLD_TIME_TICK, tick));
    }

    /**
     * Both bounds are inclusive. With start 22000 and end 2000, ticks 23500 and 1000 match but
     * 12000 does not. With equal bounds only that single tick matches.
     */
    private static boolean isTimeInCustomRange(long timeOfDay, int start, int end) {
        final int from = clampWorldTimeTick(start);
        final int to = clampWorldTimeTick(end);
        if (from <= to) {
            return timeOfDay >= from && timeOfDay <= to;
        }
        // Window wraps past the end of the day
        return timeOfDay >= from || timeOfDay <= to;
    }

    /**
     * Sums over every wave, counting only registered entities and treating each minimum as at
     * least 1. For waves [zombie 2-4] and [skeleton 1-3] this gives 3.
     */
    public static synchronized int getTotalMinSpawnCount(RaidTypeDefinition def) {
        ensureWaves(def);
        int total = 0;
        for (RaidWaveDefinition wave : def.waves) {
            ensureWaveSpawnEntries(wave);
            for (RaidSpawnEntry entry : wave.spawnEntries) {
                if (isEntityTypeValid(entry.entityId)) {
                    total += Math.max(1, entry.minCount);
                }
            }
        }
        return total;
    }

    /**
     * Adds the larger of each entry's min and max, so an entry with max below min counts its min.
     * For the same two waves this gives 7.
     */
    public static synchronized int getTotalMaxSpawnCount(RaidTypeDefinition def) {
        ensureWaves(def);
        int total = 0;
        for (RaidWaveDefinition wave : def.waves) {
            ensureWaveSpawnEntries(wave);
            for (RaidSpawnEntry entry : wave.spawnEntries) {
                if (isEntityTypeValid(entry.entityId)) {
                    total += Math.max(entry.minCount, entry.maxCount);
                }
            }
        }
        return total;
    }

    /**
     * ensureWaves adds a wave to an empty list, so this never returns 0.
     */
    public static synchronized int getWaveCount(RaidTypeDefinition def) {
        ensureWaves(def);
        return def.waves.size();
    }

    /**
     * Returns null for an out-of-range index instead of throwing; the plan and message helpers
     * rely on this.
     */
    public static synchronized RaidWaveDefinition getWave(RaidTypeDefinition def, int waveIndex) {
        ensureWaves(def);
        if (waveIndex < 0 || waveIndex >= def.waves.size()) {
            return null;
        }
        return def.waves.get(waveIndex);
    }

    /**
     * Always plans the first wave.
     */
    public static synchronized List<SpawnInstruction> resolveSpawnPlan(RaidTypeDefinition def, RandomSource random, boolean useMinimumCounts) {
        return resolveSpawnPlanForWave(def, 0, random, useMinimumCounts);
    }

    /**
     * Unregistered entity ids are skipped. In minimum mode each entry spawns its min (at least 1).
     * Otherwise the count is uniform over min..max inclusive: min 2 and max 4 give 2 + nextInt(3),
     * so 2, 3 or 4. A bad wave index yields an immutable empty list; other results are mutable.
     */
    public static synchronized List<SpawnInstruction> resolveSpawnPlanForWave(
            RaidTypeDefinition def,
            int waveIndex,
            RandomSource random,
            boolean useMinimumCounts) {
        final RaidWaveDefinition wave = getWave(def, waveIndex);
        if (wave == null) {
            return List.of();
        }

        ensureWaveSpawnEntries(wave);
        final List<SpawnInstruction> plan = new ArrayList<>();
        for (RaidSpawnEntry entry : wave.spawnEntries) {
            if (!isEntityTypeValid(entry.entityId)) {
                continue;
            }

            final int count = useMinimumCounts
                    ? Math.max(1, entry.minCount)
                    : entry.minCount + random.nextInt((entry.maxCount - entry.minCount) + 1);

            if (count > 0) {
                plan.add(new SpawnInstruction(entry.entityId, count));
            }
        }

        return plan;
    }

    public static synchronized List<SpawnInstruction> resolveForcedSpawnPlan(RaidTypeDefinition def, int forcedCount) {
        return resolveForcedSpawnPlanForWave(def, 0, forcedCount);
    }

    /**
     * Puts the whole forced count on the wave's first registered entity. Entries [bad:id, zombie,
     * skeleton] with 10 give "zombie ×10". A zero or negative count falls back to a random plan
     * drawn from a new RandomSource. If the wave has no registered entity, the result is an empty
     * list.
     */
    public static synchronized List<SpawnInstruction> resolveForcedSpawnPlanForWave(RaidTypeDefinition def, int waveIndex, int forcedCount) {
        final RaidWaveDefinition wave = getWave(def, waveIndex);
        if (wave == null) {
            return List.of();
        }

        ensureWaveSpawnEntries(wave);
        final List<SpawnInstruction> plan = new ArrayList<>();
        if (forcedCount <= 0) {
            return resolveSpawnPlanForWave(def, waveIndex, RandomSource.create(), false);
        }

        RaidSpawnEntry firstValid = null;
        for (RaidSpawnEntry entry : wave.spawnEntries) {
            if (isEntityTypeValid(entry.entityId)) {
                firstValid = entry;
                break;
            }
        }

        if (firstValid == null) {
            return plan;
        }

        plan.add(new SpawnInstruction(firstValid.entityId, forcedCount));
        return plan;
    }

    public static String normalizeAdvanceMode(RaidWaveDefinition wave) {
        if (wave == null || wave.advanceMode == null || wave.advanceMode.isBlank()) {
            return ADVANCE_ALL_DEFEATED;
        }

        final String mode = wave.advanceMode.trim().toLowerCase(Locale.ROOT);
        return switch (mode) {
            case ADVANCE_PERCENT_KILLED, ADVANCE_TIMEOUT, ADVANCE_ANY -> mode;
            default -> ADVANCE_ALL_DEFEATED;
        };
    }

    /**
     * Uses a non-blank custom name, trimmed; otherwise a one-based label, so index 0 gives "Wave
     * 1".
     */
    public static String formatWaveDisplayName(RaidWaveDefinition wave, int waveIndex) {
        if (wave != null && wave.displayName != null && !wave.displayName.isBlank()) {
            return wave.displayName.trim();
        }
        return "Wave " + (waveIndex + 1);
    }

    /**
     * With no definition there is never a custom wave name, so a single-wave raid gets the bare
     * title.
     */
    public static String formatRaidTitleWithWave(String raidName, String locationLabel, int waveIndex, int totalWaves) {
        return formatRaidTitleWithWave(null, raidName, locationLabel, waveIndex, totalWaves);
    }

    /**
     * There are three shapes. A single wave with no custom name gives the bare title. A single
     * named wave gives "title — name". Several waves add a counter, so name "Zombie Raid",
     * location "North", index 1 and total 3 give "Zombie Raid - North — Wave 2 (2/3)".
     */
    public static String formatRaidTitleWithWave(
            RaidTypeDefinition def,
            String raidName,
            String locationLabel,
            int waveIndex,
            int totalWaves) {
        final String base = formatRaidTitle(raidName, locationLabel);
        final RaidWaveDefinition wave = def != null ? getWave(def, waveIndex) : null;
        final String waveLabel = formatWaveDisplayName(wave, waveIndex);
        final boolean customWaveName = wave != null
                && wave.displayName != null
                && !wave.displayName.isBlank();
        if (totalWaves <= 1 && !customWaveName) {
            return base;
        }
        if (totalWaves <= 1) {
            return base + " — " + waveLabel;
        }
        return base + " — " + waveLabel + " (" + (waveIndex + 1) + "/" + totalWaves + ")";
    }

    /**
     * Lists registered entries across all waves and tags each with its wave number only when there
     * are several waves. One wave gives "zombie 2-4"; two waves give "[1] zombie 2, [2] skeleton
     * 1-3". Returns "none" when nothing registered remains.
     */
    public static String formatCompositionSummary(RaidTypeDefinition def) {
        if (def == null) {
            return "none";
        }
        ensureWaves(def);
        if (def.waves.isEmpty()) {
            return "none";
        }

        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < def.waves.size(); i++) {
            final RaidWaveDefinition wave = def.waves.get(i);
            ensureWaveSpawnEntries(wave);
            for (RaidSpawnEntry entry : wave.spawnEntries) {
                if (!isEntityTypeValid(entry.entityId)) {
                    continue;
                }

                if (builder.length() > 0) {
                    builder.append(", ");
                }

                if (def.waves.size() > 1) {
                    builder.append('[').append(i + 1).append("] ");
                }

                final String shortName = shortEntityName(entry.entityId);
                if (entry.minCount == entry.maxCount) {
                    builder.append(shortName).append(' ').append(entry.minCount);
                } else {
                    builder.append(shortName).append(' ').append(entry.minCount).append('-').append(entry.maxCount);
                }
            }
        }

        return builder.length() == 0 ? "none" : builder.toString();
    }

    /**
     * Prefers what actually spawned, as in "zombie x3, skeleton x2", and skips zero counts.
     * Otherwise it falls back to the composition summary, adding "(N total)" when a positive count
     * is given, or "unknown" when the raid has no registered entity.
     */
    public static String formatEntityPlaceholder(RaidTypeDefinition def, int totalSpawned, List<SpawnInstruction> executedPlan) {
        if (executedPlan != null && !executedPlan.isEmpty()) {
            final StringBuilder builder = new StringBuilder();
            for (SpawnInstruction instruction : executedPlan) {
                if (instruction.count() <= 0) {
                    continue;
                }

                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(shortEntityName(instruction.entityId())).append(" x").append(instruction.count());
            }

            if (builder.length() > 0) {
                return builder.toString();
            }
        }

        final String summary = formatCompositionSummary(def);
        if ("none".equals(summary)) {
            return "unknown";
        }

        if (totalSpawned > 0) {
            return summary + " (" + totalSpawned + " total)";
        }

        return summary;
    }

    /**
     * A blank raid name becomes "Raid"; a non-blank location is appended after " - ".
     */
    public static String formatRaidTitle(String raidName, String locationLabel) {
        if (locationLabel == null || locationLabel.isBlank()) {
            return raidName == null || raidName.isBlank() ? "Raid" : raidName;
        }

        final String name = raidName == null || raidName.isBlank() ? "Raid" : raidName;
        return name + " - " + locationLabel;
    }

    /**
     * The short overload passes zeros for every wave argument. That makes {wave} 1, {wave_total}
     * the definition's wave count and {wave_progress} 0.
     */
    public static String formatRaidMessage(RaidTypeDefinition def, String template, String raidName, String locationLabel, int colonyRaidLevel, int spawnCount, List<SpawnInstruction> executedPlan) {
        return formatRaidMessage(
                def,
                template,
                raidName,
                locationLabel,
                colonyRaidLevel,
                spawnCount,
                executedPlan,
                0,
                0,
                0,
                0);
    }

    public static String formatRaidMessage(
            RaidTypeDefinition def,
            String template,
            String raidName,
            String locationLabel,
            int colonyRaidLevel,
            int spawnCount,
            List<SpawnInstruction> executedPlan,
            int waveIndex,
            int totalWaves,
            int waveInitialCount,
            int waveAliveCount) {
        // The fallback chain is the definition's display name, then its id, then the given raid
        // name, then "Raid". A definition with a blank display name but an id uses the id, even
        // when a raid name is supplied.
        final String displayName = def == null || def.displayName == null || def.displayName.isBlank()
                ? (def == null || def.id == null ? (raidName == null || raidName.isBlank() ? "Raid" : raidName) : def.id)
                : def.displayName;

        // The title prefers the given raid name and uses the resolved display name only when that
        // name is blank.
        final String title = formatRaidTitle(
                raidName == null || raidName.isBlank() ? displayName : raidName,
                locationLabel
        );
        final String messageTemplate = template == null || template.isBlank() ? title : template;
        final int count = Math.max(0, spawnCount);
        final String location = locationLabel == null ? "" : locationLabel;
        final String entity = formatEntityPlaceholder(def, count, executedPlan);
        final int waveNumber = Math.max(0, waveIndex) + 1;
        // A zero or negative total falls back to the definition's own wave count, or 1 without a
        // definition; the short overload always passes 0.
        final int waveTotal = totalWaves > 0 ? totalWaves : def == null ? 1 : Math.max(1, getWaveCount(def));
        final RaidWaveDefinition wave = def != null ? getWave(def, waveIndex) : null;
        final String waveName = formatWaveDisplayName(wave, waveIndex);
        // Progress is the killed share as a truncated percentage. Eight initial and three alive
        // give 5 × 100 / 8 = 62. It is capped at 100, and more alive than initial gives 0.
        final int waveProgress;
        if (waveInitialCount > 0) {
            final int killed = Math.max(0, waveInitialCount - Math.max(0, waveAliveCount));
            waveProgress = Math.min(100, killed * 100 / waveInitialCount);
        } else {
            waveProgress = 0;
        }

        // Each placeholder is a plain String.replace applied in this order. Text inserted by an
        // earlier step, such as a raid name containing "{count}", is itself substituted by later
        // steps. "{wave}" does not match inside "{wave_total}" because its closing brace differs.
        String message = messageTemplate;
        message = message.replace("{raid}", displayName);
        message = message.replace("{location}", location);
        message = message.replace("{title}", title);
        message = message.replace("{entity}", entity);
        message = message.replace("{count}", Integer.toString(count));
        message = message.replace("{level}", Integer.toString(Math.max(0, colonyRaidLevel)));
        message = message.replace("{wave}", Integer.toString(waveNumber));
        message = message.replace("{wave_total}", Integer.toString(waveTotal));
        message = message.replace("{wave_name}", waveName);
        message = message.replace("{wave_progress}", Integer.toString(waveProgress));
        return message;
    }

    /**
     * Level and count are zero, and with no executed plan {entity} becomes the composition summary
     * without a total.
     */
    public static String formatRaidEndMessage(RaidTypeDefinition def, String template, String raidName, String locationLabel) {
        return formatRaidMessage(def, template, raidName, locationLabel, 0, 0, null);
    }

    /**
     * Assumes night start, so night_only, both and custom windows that include tick 13000 qualify.
     */
    public static synchronized RaidTypeDefinition pickRandomEligible(RandomSource random, int colonyRaidLevel) {
        return pickRandomEligible(random, colonyRaidLevel, NIGHT_START_TICK);
    }

    /**
     * A raid must be eligible, allowed at this time and at or below the colony level, and each
     * weight counts as at least 1. For weights A=5 and B=3 the total is 8: rolls 0..4 pick A and
     * 5..7 pick B.
     */
    public static synchronized RaidTypeDefinition pickRandomEligible(RandomSource random, int colonyRaidLevel, long timeOfDay) {
        ensureLoaded();

        final List<RaidTypeDefinition> eligible = new ArrayList<>();
        int totalWeight = 0;

        for (RaidTypeDefinition def : RAID_TYPES.values()) {
            if (!isEligible(def) || !isAllowedAtWorldTime(def, timeOfDay) || colonyRaidLevel < def.minColonyRaidLevel) {
                continue;
            }

            final int w = Math.max(1, def.weight);
            totalWeight += w;
            eligible.add(def);
        }

        if (eligible.isEmpty()) {
            return null;
        }

        // Weighted random pick across all eligible raid types
        final int roll = random.nextInt(totalWeight);
        int current = 0;
        for (RaidTypeDefinition def : eligible) {
            current += Math.max(1, def.weight);
            if (roll < current) {
                return def;
            }
        }

        // Because the roll is below the sum of the same weights, the loop normally returns before
        // reaching this fallback.
        return eligible.get(eligible.size() - 1);
    }

    /**
     * Malformed text parses to null and counts as invalid. Ids that parse but are absent from the
     * entity registry are also invalid, and every planner and summary skips them silently.
     */
    public static boolean isEntityTypeValid(String entityId) {
        final ResourceLocation rl = ResourceLocation.tryParse(entityId);
        if (rl == null) {
            return false;
        }

        return BuiltInRegistries.ENTITY_TYPE.containsKey(rl);
    }

    /**
     * Every failure path ends in the same state. A missing file, a file with no raidTypes, a file
     * whose entries all lack an id, or unreadable or malformed JSON all load the single default
     * raid and write it to disk, replacing what the file held. An unreadable or malformed file is
     * first copied to mccustomraids-raids.json.bak, so a hand edit's typo loses no raid.
     */
    private static void loadFromDisk() {
        // Runs before any read of the raid file, on every first load and every reload.
        LegacyConfigMigration.migrateRaidConfig(CustomRaidsMod.MOD_ID);

        try {
            if (Files.notExists(RAID_FILE)) {
                createDefaults();
                saveToDisk();
                return;
            }

            try (Reader reader = Files.newBufferedReader(RAID_FILE)) {
                final RaidFileData data = GSON.fromJson(reader, RaidFileData.class);
                if (data == null || data.raidTypes == null || data.raidTypes.isEmpty()) {
                    createDefaults();
                    saveToDisk();
                    return;
                }

                // The map is cleared only after the JSON parsed into a non-empty list. Entries
                // with a blank id are dropped. Two entries whose ids normalize alike keep the
                // first one's position, but the later one's content wins.
                RAID_TYPES.clear();
                for (RaidTypeDefinition def : data.raidTypes) {
                    if (def == null || def.id == null || def.id.isBlank()) {
                        continue;
                    }

                    normalize(def);
                    RAID_TYPES.put(def.id, def);
                }
            }

            if (RAID_TYPES.isEmpty()) {
                createDefaults();
                saveToDisk();
            }
        } catch (IOException | JsonSyntaxException ex) {
            LOGGER.warn("Could not load dynamic raid type file: {}", ex.getMessage());
            try {
                // REPLACE_EXISTING means only the most recent unreadable file survives as the
                // backup.
                Files.copy(RAID_FILE, RAID_FILE.resolveSibling(RAID_FILE.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyEx) {
                LOGGER.warn("Could not keep the unreadable raid type file: {}", copyEx.getMessage());
            }
            createDefaults();
            saveToDisk();
        }
    }

    /**
     * The whole map is rewritten each time from detached copies. An I/O failure is only logged, so
     * the file can lag behind memory until the next successful save.
     */
    private static void saveToDisk() {
        try {
            Files.createDirectories(RAID_FILE.getParent());

            final RaidFileData data = new RaidFileData();
            data.raidTypes = new ArrayList<>();
            for (RaidTypeDefinition def : RAID_TYPES.values()) {
                data.raidTypes.add(copyForSave(def));
            }

            try (Writer writer = Files.newBufferedWriter(RAID_FILE)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException ex) {
            LOGGER.error("Could not save dynamic raid type file: {}", ex.getMessage());
        }
    }

    /**
     * The older single-entity fields (entityId, spawn counts, allowDaySpawn) are not copied, so
     * they are written with the class defaults. The root spawn list is rebuilt as a copy of wave
     * 1. ensureWaves here may add a wave to the live definition.
     */
    private static RaidTypeDefinition copyForSave(RaidTypeDefinition def) {
        final RaidTypeDefinition copy = new RaidTypeDefinition();
        copy.id = def.id;
        copy.displayName = def.displayName;
        copy.chatMessage = def.chatMessage;
        copy.victoryMessage = def.victoryMessage;
        copy.defeatMessage = def.defeatMessage;
        copy.victoryCommands = copyStringList(def.victoryCommands);
        copy.defeatCommands = copyStringList(def.defeatCommands);
        copy.enabled = def.enabled;
        copy.spawnTimeMode = def.spawnTimeMode;
        copy.spawnTimeStart = def.spawnTimeStart;
        copy.spawnTimeEnd = def.spawnTimeEnd;
        copy.minColonyRaidLevel = def.minColonyRaidLevel;
        copy.weight = def.weight;
        copy.minecoloniesRaidType = def.minecoloniesRaidType;
        copy.waves = new ArrayList<>();
        ensureWaves(def);
        for (RaidWaveDefinition wave : def.waves) {
            copy.waves.add(copyWaveForSave(wave));
        }
        syncRootSpawnEntriesFromWaves(copy);
        return copy;
    }

    /**
     * Copies each entry field by field so the saved tree shares no objects with the live wave.
     * ensureWaveSpawnEntries may replace a null list on the live wave.
     */
    private static RaidWaveDefinition copyWaveForSave(RaidWaveDefinition wave) {
        final RaidWaveDefinition copy = new RaidWaveDefinition();
        copy.id = wave.id;
        copy.displayName = wave.displayName;
        copy.advanceMode = wave.advanceMode;
        copy.killPercent = wave.killPercent;
        copy.maxDurationSeconds = wave.maxDurationSeconds;
        copy.interWaveDelaySeconds = wave.interWaveDelaySeconds;
        copy.despawnRemainingOnNextWave = wave.despawnRemainingOnNextWave;
        copy.endMessage = wave.endMessage;
        copy.endCommands = copyStringList(wave.endCommands);
        copy.spawnEntries = new ArrayList<>();
        ensureWaveSpawnEntries(wave);
        for (RaidSpawnEntry entry : wave.spawnEntries) {
            final RaidSpawnEntry saved = new RaidSpawnEntry();
            saved.entityId = entry.entityId;
            saved.minCount = entry.minCount;
            saved.maxCount = entry.maxCount;
            copy.spawnEntries.add(saved);
        }
        return copy;
    }

    /**
     * Always returns a new mutable list, empty for null or empty input.
     */
    private static List<String> copyStringList(List<String> source) {
        if (source == null || source.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(source);
    }

    /**
     * The single default raid is created disabled, so a fresh config never picks it until someone
     * enables it. It has level 25, weight 5 and 2-4 zombies.
     */
    private static void createDefaults() {
        RAID_TYPES.clear();
        addDefault(
                "zombie_raid",
                "Zombie Raid",
                "A {raid} has begun near your colony!",
                "minecraft:zombie",
                false,
                25,
                5,
                2,
                4,
                "none"
        );
    }

    /**
     * Fills only the older single-entity fields. normalize then turns them into a spawn entry and
     * a first wave through migrateLegacyFields and ensureWaves.
     */
    private static void addDefault(String id,
                                   String displayName,
                                   String chatMessage,
                                   String entityId,
                                   boolean enabled,
                                   int minLevel,
                                   int weight,
                                   int minSpawn,
                                   int maxSpawn,
                                   String minecoloniesRaidType) {
        final RaidTypeDefinition def = new RaidTypeDefinition();
        def.id = id;
        def.displayName = displayName;
        def.chatMessage = chatMessage;
        def.entityId = entityId;
        def.enabled = enabled;
        def.minColonyRaidLevel = minLevel;
        def.weight = weight;
        def.minSpawnCount = minSpawn;
        def.maxSpawnCount = maxSpawn;
        def.minecoloniesRaidType = minecoloniesRaidType;
        normalize(def);
        RAID_TYPES.put(def.id, def);
    }

    /**
     * Order matters here. The spawn mode is normalized while allowDaySpawn is still read. Legacy
     * fields become a root entry before ensureWaves copies root entries into a missing first wave.
     * The root list and the legacy fields are then rebuilt from the waves: waves [zombie 2-4] and
     * [skeleton 1-3] give entityId minecraft:zombie, minSpawnCount 3 and maxSpawnCount 7.
     */
    private static void normalize(RaidTypeDefinition def) {
        def.id = normalizeId(def.id);
        def.displayName = def.displayName == null || def.displayName.isBlank() ? humanizeId(def.id) : def.displayName.trim();
        def.chatMessage = def.chatMessage == null || def.chatMessage.isBlank()
                ? "A {raid} has begun near your colony!"
                : def.chatMessage.trim();
        def.victoryMessage = def.victoryMessage == null || def.victoryMessage.isBlank()
                ? "{title} has been defeated!"
                : def.victoryMessage.trim();
        def.defeatMessage = def.defeatMessage == null || def.defeatMessage.isBlank()
                ? "{title} has breached your colony!"
                : def.defeatMessage.trim();
        def.minecoloniesRaidType = def.minecoloniesRaidType == null || def.minecoloniesRaidType.isBlank()
                ? "none"
                : def.minecoloniesRaidType.trim().toLowerCase(Locale.ROOT);
        def.minColonyRaidLevel = Math.max(0, def.minColonyRaidLevel);
        def.weight = Math.max(1, def.weight);
        def.spawnTimeMode = normalizeSpawnTimeMode(def);
        def.spawnTimeStart = clampWorldTimeTick(def.spawnTimeStart);
        def.spawnTimeEnd = clampWorldTimeTick(def.spawnTimeEnd);
        migrateLegacyFields(def);
        ensureWaves(def);
        normalizeWaves(def);
        syncRootSpawnEntriesFromWaves(def);
        def.entityId = def.spawnEntries.isEmpty() ? "minecraft:zombie" : def.spawnEntries.get(0).entityId;
        def.minSpawnCount = getTotalMinSpawnCount(def);
        def.maxSpawnCount = getTotalMaxSpawnCount(def);
        normalizeCommandLists(def);
    }

    /**
     * A null list becomes empty; otherwise lines are trimmed and blank or null lines dropped.
     */
    private static void normalizeCommandLists(RaidTypeDefinition def) {
        if (def.victoryCommands == null) {
            def.victoryCommands = new ArrayList<>();
        } else {
            def.victoryCommands = normalizeCommandList(def.victoryCommands);
        }
        if (def.defeatCommands == null) {
            def.defeatCommands = new ArrayList<>();
        } else {
            def.defeatCommands = normalizeCommandList(def.defeatCommands);
        }
    }

    private static List<String> normalizeCommandList(List<String> commands) {
        final List<String> normalized = new ArrayList<>();
        for (String line : commands) {
            if (line == null) {
                continue;
            }
            final String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                normalized.add(trimmed);
            }
        }
        return normalized;
    }

    /**
     * "\R" splits on any line break (\n, \r\n or \r), and each line is trimmed with blanks
     * dropped. Joining with "\n" in formatMultilineCommands then round-trips the list with uniform
     * line endings.
     */
    public static List<String> parseMultilineCommands(String text) {
        final List<String> commands = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return commands;
        }
        for (String line : text.split("\\R")) {
            final String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                commands.add(trimmed);
            }
        }
        return commands;
    }

    public static String formatMultilineCommands(List<String> commands) {
        if (commands == null || commands.isEmpty()) {
            return "";
        }
        return String.join("\n", commands);
    }

    /**
     * Steps all_defeated → percent_killed → timeout → any → all_defeated.
     */
    public static void cycleAdvanceMode(RaidWaveDefinition wave) {
        if (wave == null) {
            return;
        }

        wave.advanceMode = switch (normalizeAdvanceMode(wave)) {
            case ADVANCE_ALL_DEFEATED -> ADVANCE_PERCENT_KILLED;
            case ADVANCE_PERCENT_KILLED -> ADVANCE_TIMEOUT;
            case ADVANCE_TIMEOUT -> ADVANCE_ANY;
            default -> ADVANCE_ALL_DEFEATED;
        };
    }

    public static String formatAdvanceModeLabel(RaidWaveDefinition wave) {
        return switch (normalizeAdvanceMode(wave)) {
            case ADVANCE_PERCENT_KILLED -> "Advance: % killed";
            case ADVANCE_TIMEOUT -> "Advance: Timeout";
            case ADVANCE_ANY -> "Advance: Any condition";
            default -> "Advance: All defeated";
        };
    }

    /**
     * The kill-percent field is shown for percent_killed and any; the duration field below is
     * shown for timeout and any.
     */
    public static boolean showsKillPercentField(RaidWaveDefinition wave) {
        if (wave == null) {
            return false;
        }
        final String mode = normalizeAdvanceMode(wave);
        return ADVANCE_PERCENT_KILLED.equals(mode) || ADVANCE_ANY.equals(mode);
    }

    public static boolean showsMaxDurationField(RaidWaveDefinition wave) {
        if (wave == null) {
            return false;
        }
        final String mode = normalizeAdvanceMode(wave);
        return ADVANCE_TIMEOUT.equals(mode) || ADVANCE_ANY.equals(mode);
    }

    public static String formatDespawnRemainingLabel(RaidWaveDefinition wave) {
        return wave != null && wave.despawnRemainingOnNextWave
                ? "Despawn stragglers: On"
                : "Despawn stragglers: Off";
    }

    /**
     * The id is fixed to "wave_1" here, and normalizeWave keeps non-blank ids. A default wave
     * placed later in the list therefore keeps "wave_1".
     */
    public static RaidWaveDefinition createDefaultWave() {
        final RaidWaveDefinition wave = new RaidWaveDefinition();
        wave.spawnEntries = new ArrayList<>();
        wave.spawnEntries.add(createSpawnEntry("minecraft:zombie", 1, 2));
        normalizeWave(wave, 0);
        return wave;
    }

    /**
     * An existing non-empty wave list is left untouched, null entries included. Only an empty list
     * is rebuilt, from root entries after legacy migration, and the entries are copied so the wave
     * and the root share no objects.
     */
    private static void ensureWaves(RaidTypeDefinition def) {
        if (def.waves == null) {
            def.waves = new ArrayList<>();
        }

        // Without any waves, build a single wave from the root spawn entries
        if (def.waves.isEmpty()) {
            migrateLegacyFields(def);
            ensureSpawnEntries(def);
            normalizeSpawnEntries(def);
            final RaidWaveDefinition wave = new RaidWaveDefinition();
            wave.spawnEntries = new ArrayList<>();
            for (RaidSpawnEntry entry : def.spawnEntries) {
                final RaidSpawnEntry copy = new RaidSpawnEntry();
                copy.entityId = entry.entityId;
                copy.minCount = entry.minCount;
                copy.maxCount = entry.maxCount;
                wave.spawnEntries.add(copy);
            }
            normalizeWave(wave, 0);
            def.waves.add(wave);
        }
    }

    /**
     * Null waves are dropped, but the index used for naming is the position in the original list.
     * [null, wave without id] therefore yields "wave_2". An all-null or empty list gets one
     * default wave.
     */
    private static void normalizeWaves(RaidTypeDefinition def) {
        final List<RaidWaveDefinition> normalized = new ArrayList<>();
        for (int i = 0; i < def.waves.size(); i++) {
            final RaidWaveDefinition wave = def.waves.get(i);
            if (wave == null) {
                continue;
            }
            normalizeWave(wave, i);
            normalized.add(wave);
        }

        if (normalized.isEmpty()) {
            normalized.add(createDefaultWave());
        }

        def.waves = normalized;
    }

    /**
     * A blank id becomes wave_N; otherwise it is trimmed, lowercased and has spaces replaced by
     * underscores, so "Final Push" becomes "final_push". The kill percent is clamped to 0..100,
     * and both second counts are floored at 0.
     */
    private static void normalizeWave(RaidWaveDefinition wave, int waveIndex) {
        if (wave.id == null || wave.id.isBlank()) {
            wave.id = "wave_" + (waveIndex + 1);
        } else {
            wave.id = wave.id.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        }

        wave.displayName = wave.displayName == null ? "" : wave.displayName.trim();
        wave.advanceMode = normalizeAdvanceMode(wave);
        wave.killPercent = Mth.clamp(wave.killPercent, 0, 100);
        wave.maxDurationSeconds = Math.max(0, wave.maxDurationSeconds);
        wave.interWaveDelaySeconds = Math.max(0, wave.interWaveDelaySeconds);
        wave.endMessage = wave.endMessage == null ? "" : wave.endMessage.trim();
        wave.endCommands = normalizeCommandList(wave.endCommands == null ? List.of() : wave.endCommands);
        ensureWaveSpawnEntries(wave);
        normalizeWaveSpawnEntries(wave);
    }

    /**
     * Replaces the root list with normalized copies of the first wave's entries, so the root
     * always mirrors wave 1.
     */
    private static void syncRootSpawnEntriesFromWaves(RaidTypeDefinition def) {
        ensureWaves(def);
        def.spawnEntries = new ArrayList<>();
        final RaidWaveDefinition firstWave = def.waves.get(0);
        ensureWaveSpawnEntries(firstWave);
        for (RaidSpawnEntry entry : firstWave.spawnEntries) {
            final RaidSpawnEntry copy = new RaidSpawnEntry();
            copy.entityId = entry.entityId;
            copy.minCount = entry.minCount;
            copy.maxCount = entry.maxCount;
            def.spawnEntries.add(copy);
        }
        normalizeSpawnEntries(def);
    }

    private static void ensureWaveSpawnEntries(RaidWaveDefinition wave) {
        if (wave.spawnEntries == null) {
            wave.spawnEntries = new ArrayList<>();
        }
    }

    /**
     * A blank id becomes minecraft:zombie, a min of 0 or below becomes 1, and a max of 0 or below,
     * or below min, becomes min. So min 0, max 5 gives 1-5, and min 4, max 2 gives 4-4. An empty
     * result gets one zombie 1-2 entry.
     */
    private static void normalizeWaveSpawnEntries(RaidWaveDefinition wave) {
        final List<RaidSpawnEntry> normalized = new ArrayList<>();
        for (RaidSpawnEntry entry : wave.spawnEntries) {
            if (entry == null) {
                continue;
            }
            final RaidSpawnEntry copy = new RaidSpawnEntry();
            copy.entityId = entry.entityId == null || entry.entityId.isBlank()
                    ? "minecraft:zombie"
                    : entry.entityId.trim().toLowerCase(Locale.ROOT);
            copy.minCount = Math.max(1, entry.minCount <= 0 ? 1 : entry.minCount);
            copy.maxCount = Math.max(copy.minCount, entry.maxCount <= 0 ? copy.minCount : entry.maxCount);
            normalized.add(copy);
        }
        if (normalized.isEmpty()) {
            final RaidSpawnEntry fallback = new RaidSpawnEntry();
            fallback.entityId = "minecraft:zombie";
            fallback.minCount = 1;
            fallback.maxCount = 2;
            normalized.add(fallback);
        }
        wave.spawnEntries = normalized;
    }

    // Builds a spawn entry from the old single-entity fields when no entries exist
    private static void migrateLegacyFields(RaidTypeDefinition def) {
        if (def.spawnEntries != null && !def.spawnEntries.isEmpty()) {
            return;
        }
        def.spawnEntries = new ArrayList<>();
        final String legacyEntity = def.entityId != null && !def.entityId.isBlank()
                ? def.entityId.trim().toLowerCase(Locale.ROOT)
                : "minecraft:zombie";
        // Example: entityId " Minecraft:Skeleton " with both counts 0 becomes minecraft:skeleton
        // 1-1.
        final int legacyMin = def.minSpawnCount <= 0 ? 1 : def.minSpawnCount;
        final int legacyMax = def.maxSpawnCount <= 0 ? legacyMin : def.maxSpawnCount;
        final RaidSpawnEntry entry = new RaidSpawnEntry();
        entry.entityId = legacyEntity;
        entry.minCount = legacyMin;
        entry.maxCount = Math.max(legacyMin, legacyMax);
        def.spawnEntries.add(entry);
    }

    private static void ensureSpawnEntries(RaidTypeDefinition def) {
        if (def.spawnEntries == null) {
            def.spawnEntries = new ArrayList<>();
        }
    }

    /**
     * Applies the same entry rules as normalizeWaveSpawnEntries, but to the definition's root
     * list.
     */
    private static void normalizeSpawnEntries(RaidTypeDefinition def) {
        final List<RaidSpawnEntry> normalized = new ArrayList<>();
        for (RaidSpawnEntry entry : def.spawnEntries) {
            if (entry == null) {
                continue;
            }
            final RaidSpawnEntry copy = new RaidSpawnEntry();
            copy.entityId = entry.entityId == null || entry.entityId.isBlank()
                    ? "minecraft:zombie"
                    : entry.entityId.trim().toLowerCase(Locale.ROOT);
            copy.minCount = Math.max(1, entry.minCount <= 0 ? 1 : entry.minCount);
            copy.maxCount = Math.max(copy.minCount, entry.maxCount <= 0 ? copy.minCount : entry.maxCount);
            normalized.add(copy);
        }
        if (normalized.isEmpty()) {
            final RaidSpawnEntry fallback = new RaidSpawnEntry();
            fallback.entityId = "minecraft:zombie";
            fallback.minCount = 1;
            fallback.maxCount = 2;
            normalized.add(fallback);
        }
        def.spawnEntries = normalized;
    }

    /**
     * Wraps the entry in a throwaway definition so it goes through normalizeSpawnEntries; the
     * result is a normalized copy. (" Minecraft:Husk ", 0, -1) gives minecraft:husk 1-1.
     */
    public static RaidSpawnEntry createSpawnEntry(String entityId, int minCount, int maxCount) {
        final RaidSpawnEntry entry = new RaidSpawnEntry();
        entry.entityId = entityId;
        entry.minCount = minCount;
        entry.maxCount = maxCount;
        final RaidTypeDefinition wrapper = new RaidTypeDefinition();
        wrapper.spawnEntries = new ArrayList<>();
        wrapper.spawnEntries.add(entry);
        normalizeSpawnEntries(wrapper);
        return wrapper.spawnEntries.get(0);
    }

    /**
     * NFD decomposition followed by removing combining marks strips accents, then the text is
     * trimmed, lowercased and spaces become underscores: "Élite Raid" becomes "elite_raid".
     */
    private static String normalizeId(String id) {
        final String decomposed = Normalizer.normalize(id, Normalizer.Form.NFD);
        final String noAccents = decomposed.replaceAll("\\p{M}", "");
        return noAccents.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Splits on underscores and spaces and capitalizes each word, so "zombie_raid" becomes "Zombie
     * Raid". A null id gives "Raid", as does a blank one.
     */
    private static String humanizeId(String id) {
        final String cleaned = id == null ? "raid" : id.trim().replace('_', ' ');
        if (cleaned.isBlank()) {
            return "Raid";
        }

        final String[] parts = cleaned.split("\\s+");
        final StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                sb.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the text after the first colon, so "minecraft:zombie" becomes "zombie"; an id
     * without a colon is returned whole.
     */
    public static String shortEntityName(String entityId) {
        if (entityId == null || entityId.isBlank()) {
            return "unknown";
        }

        final int colonIndex = entityId.indexOf(':');
        return colonIndex >= 0 ? entityId.substring(colonIndex + 1) : entityId;
    }

    /**
     * Mirrors the file's root object, a single "raidTypes" array.
     */
    private static class RaidFileData {
        List<RaidTypeDefinition> raidTypes;
    }

    /**
     * These defaults apply when the JSON omits a count; normalization raises non-positive counts
     * anyway.
     */
    public static class RaidSpawnEntry {
        public String entityId;
        public int minCount = 1;
        public int maxCount = 1;
    }

    public record SpawnInstruction(String entityId, int count) {
    }

    public static class RaidTypeDefinition {
        public String id;
        public String displayName;
        public String chatMessage;
        public String victoryMessage;
        public String defeatMessage;
        public List<String> victoryCommands = new ArrayList<>();
        public List<String> defeatCommands = new ArrayList<>();
        public List<RaidWaveDefinition> waves = new ArrayList<>();
        public List<RaidSpawnEntry> spawnEntries = new ArrayList<>();
        /**
         * normalize rewrites these three from the waves (first entity, totals across waves). Set
         * by hand, they only matter for a definition that has no spawn entries.
         */
        public String entityId;
        public int minSpawnCount = 1;
        public int maxSpawnCount = 2;
        public boolean enabled = true;

        /**
         * Read only when spawnTimeMode is blank.
         */
        public boolean allowDaySpawn = false;
        public String spawnTimeMode = SPAWN_NIGHT_ONLY;

        /**
         * The custom window bounds in world ticks. They are used only in custom mode and clamped
         * to 0..23999.
         */
        public int spawnTimeStart = 0;

        public int spawnTimeEnd = 12000;
        /**
         * pickRandomEligible skips the raid while the colony's raid level is below this value.
         */
        public int minColonyRaidLevel = 75;
        public int weight = 5;
        public String minecoloniesRaidType = "none";
    }

    public static class RaidWaveDefinition {
        public String id;
        public String displayName;
        public List<RaidSpawnEntry> spawnEntries = new ArrayList<>();
        public String advanceMode = ADVANCE_ALL_DEFEATED;
        /**
         * The editor shows the kill percent for percent_killed and any, and the duration for
         * timeout and any. Normalization keeps the percent in 0..100 and floors both second counts
         * at 0.
         */
        public int killPercent = 0;
        public int maxDurationSeconds = 0;
        public int interWaveDelaySeconds = 5;
        public boolean despawnRemainingOnNextWave = false;
        public String endMessage = "";
        public List<String> endCommands = new ArrayList<>();
    }
}
