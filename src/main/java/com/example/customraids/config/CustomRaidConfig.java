/*
 * Builds one NeoForge common config spec in a static initializer, with every key nested in a
 * single section. The public static fields are value handles that other code reads with get(), and
 * they keep the ranges declared here. Because the spec is built when the class initializes,
 * COMMON_SPEC is complete by the time the mod constructor registers it.
 */
package com.example.customraids.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class CustomRaidConfig {
    /**
     * Shared builder; every define must run before build() at the end of the static block to be
     * part of the spec.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    
    // Configuration values
    public static final ModConfigSpec COMMON_SPEC;
    
    // Raid timing settings
    public static ModConfigSpec.BooleanValue USE_MINECOLONIES_RAID_TIMING;
    /**
     * The lower bound of -1 is what lets the sentinel pass range validation; real overrides are
     * 0..30.
     */
    public static ModConfigSpec.IntValue MINIMUM_NIGHTS_BETWEEN_RAIDS;
    public static ModConfigSpec.IntValue AVERAGE_NIGHTS_BETWEEN_RAIDS;
    
    /**
     * Example: the default 100 gives a 1 in 100 chance, which is 1% per raid tick.
     */
    public static ModConfigSpec.IntValue RAID_CHANCE;
    /**
     * 0 disables the cooldown; the upper bound of 36000 seconds is ten hours.
     */
    public static ModConfigSpec.IntValue RAID_COOLDOWN_SECONDS;
    /**
     * Minimum and maximum are each bounded to 1..10 on their own.
     */
    public static ModConfigSpec.IntValue MIN_ENTITIES_PER_RAID;
    public static ModConfigSpec.IntValue MAX_ENTITIES_PER_RAID;
    public static ModConfigSpec.IntValue RAID_BOSS_BAR_RADIUS_BLOCKS;
    public static ModConfigSpec.IntValue RAID_BOSS_BAR_MAX_DURATION_SECONDS;
    /**
     * At the standard 20 ticks per second, the default of 40 ticks is two seconds, and the range
     * is 0.25 to 10 seconds.
     */
    public static ModConfigSpec.IntValue RAID_GUIDANCE_INTERVAL_TICKS;
    public static ModConfigSpec.IntValue RAID_SPAWN_SEARCH_RADIUS_BLOCKS;
    public static ModConfigSpec.IntValue RAID_SPAWN_OFFSET_RADIUS_BLOCKS;
    public static ModConfigSpec.IntValue RAID_VISIBILITY_FALLBACK_RADIUS_BLOCKS;
    public static ModConfigSpec.IntValue RAID_VISIBILITY_MARGIN_BLOCKS;
    public static ModConfigSpec.BooleanValue ENABLE_CUSTOM_RAIDS;
    public static ModConfigSpec.BooleanValue ENABLE_RAID_COMMANDS;
    public static ModConfigSpec.DoubleValue RAID_DIFFICULTY_MULTIPLIER;

    static {
        // Opens the TOML section that holds every key below; the pop before build closes it.
        BUILDER.push("Custom Raid Settings");
        
        // Master switch - enables/disables our system entirely
        ENABLE_CUSTOM_RAIDS = BUILDER
            .comment("Enable custom raids on Minecolonies")
            .define("enableCustomRaids", true);

        ENABLE_RAID_COMMANDS = BUILDER
            .comment("Execute configured raid commands (wave end, victory, defeat). Disable on servers that do not trust raid JSON editors.")
            .define("enableRaidCommands", true);
        
        // Timing mode toggle
        USE_MINECOLONIES_RAID_TIMING = BUILDER
            .comment("Use MineColonies night-based raid timing (minimum/average nights). When false, uses legacy per-second chance and seconds cooldown.")
            .define("useMinecoloniesRaidTiming", true);
        
        // Night-based timing (MineColonies style)
        MINIMUM_NIGHTS_BETWEEN_RAIDS = BUILDER
            .comment("Minimum nights between custom raids. -1 reads from MineColonies server config (default 10).")
            .defineInRange("minimumNightsBetweenRaids", -1, -1, 30);
        
        AVERAGE_NIGHTS_BETWEEN_RAIDS = BUILDER
            .comment("Average nights between custom raids. -1 reads from MineColonies server config (default 14). Must be greater than minimum when overridden.")
            .defineInRange("averageNightsBetweenRaids", -1, -1, 50);
        
        // Legacy timing (fallback)
        RAID_CHANCE = BUILDER
            .comment("Legacy timing only: chance per raid tick for a custom raid to occur (1 out of X)")
            .defineInRange("raidChance", 100, 1, 1000);
        
        RAID_COOLDOWN_SECONDS = BUILDER
            .comment("Legacy timing only: minimum cooldown in seconds between custom raids")
            .defineInRange("raidCooldownSeconds", 300, 0, 36000);
        
        MIN_ENTITIES_PER_RAID = BUILDER
            .comment("Minimum number of entities in a raid")
            .defineInRange("minEntitiesPerRaid", 1, 1, 10);
        
        MAX_ENTITIES_PER_RAID = BUILDER
            .comment("Maximum number of entities in a raid")
            .defineInRange("maxEntitiesPerRaid", 3, 1, 10);

        RAID_BOSS_BAR_RADIUS_BLOCKS = BUILDER
            .comment("Radius in blocks around the colony used for raid boss bar visibility")
            .defineInRange("raidBossBarRadiusBlocks", 128, 16, 1024);

        RAID_BOSS_BAR_MAX_DURATION_SECONDS = BUILDER
            .comment("Maximum raid boss bar lifetime in seconds")
            .defineInRange("raidBossBarMaxDurationSeconds", 1200, 60, 7200);

        RAID_GUIDANCE_INTERVAL_TICKS = BUILDER
            .comment("How often raid mobs are guided toward the colony, in ticks")
            .defineInRange("raidGuidanceIntervalTicks", 40, 5, 200);

        RAID_SPAWN_SEARCH_RADIUS_BLOCKS = BUILDER
            .comment("Radius in blocks used when searching for fallback raid spawn positions")
            .defineInRange("raidSpawnSearchRadiusBlocks", 64, 16, 512);

        RAID_SPAWN_OFFSET_RADIUS_BLOCKS = BUILDER
            .comment("Random offset radius in blocks around the selected raid center for spawning entities")
            .defineInRange("raidSpawnOffsetRadiusBlocks", 40, 4, 256);

        RAID_VISIBILITY_FALLBACK_RADIUS_BLOCKS = BUILDER
            .comment("Fallback colony radius in blocks when MineColonies radius cannot be resolved")
            .defineInRange("raidVisibilityFallbackRadiusBlocks", 128, 16, 1024);

        RAID_VISIBILITY_MARGIN_BLOCKS = BUILDER
            .comment("Extra visibility margin in blocks added to the estimated colony radius")
            .defineInRange("raidVisibilityMarginBlocks", 48, 0, 256);
        
        // Default 1.5 means 50% stronger stats; allowed values run from half strength to five
        // times.
        RAID_DIFFICULTY_MULTIPLIER = BUILDER
            .comment("Multiplier for raid entity stats (health, damage, etc)")
            .defineInRange("raidDifficultyMultiplier", 1.5, 0.5, 5.0);
        
        BUILDER.pop();
        
        COMMON_SPEC = BUILDER.build();
    }
    
    /**
     * Writes the current in-memory values back through the spec.
     */
    public static void save() {
        COMMON_SPEC.save();
    }
}
