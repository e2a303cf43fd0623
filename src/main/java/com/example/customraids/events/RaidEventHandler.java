/*
 * Runs a custom raid system on the server. A tick listener decides when to attempt a raid, and a
 * brigadier command tree lets operators force raids and edit raid type definitions. Timed attempts
 * and forced raids both go through runRaidFlow, which resolves a colony and a raid type, picks a
 * spawn point, spawns the first wave through startCustomRaidBar and stores the raid in
 * ACTIVE_CUSTOM_RAID_BARS. Every 20 server ticks, tickActiveCustomRaidBars advances each stored
 * raid: it counts living mobs, steers them, decides whether the wave advances, and ends the raid
 * on victory, breach or overall time limit. All state lives in static fields shared by every level
 * and command.
 */
package com.example.customraids.events;

import com.example.customraids.config.CustomRaidConfig;
import com.example.customraids.config.DynamicRaidTypeManager;
import com.example.customraids.config.RaidCommandExecutor;
import com.example.customraids.integration.MinecoloniesIntegration;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every field, method and nested class here is static, so there is one raid scheduler and one set
 * of active raids per loaded server.
 */
public class RaidEventHandler {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Counts post-tick events. Only its remainder modulo 20 is read, so the raid work below runs
     * on every 20th tick.
     */
    private static int tickCounter = 0;
    /**
     * Game time before which the legacy path makes no attempt. runRaidFlow sets it after every
     * successful raid, and a forced raid then sets it back to 0, so the legacy timer is free again
     * right away.
     */
    private static long nextRaidAllowedGameTime = 0L;
    /**
     * Nights counted since the last successful raid. It goes up by one at each nightfall window
     * and by the number of days skipped on a clock jump. shouldRaidThisNight receives it, and a
     * successful scheduled or forced raid resets it to 0.
     */
    private static int nightsSinceLastCustomRaid = 0;

    /**
     * Day number on which the nightfall window last fired. The start value of -1 lets day 0 fire.
     */
    private static long lastNightfallDay = -1L;
    /**
     * Day number on which the midday window last fired. The start value of -1 lets day 0 fire.
     */
    private static long lastDaySpawnCheckDay = -1L;
    /**
     * Day time seen at the previous scheduled check. The value -1 means no sample yet, which sends
     * the first check down the inside-window-only branch.
     */
    private static long lastObservedDayTime = -1L;
    /**
     * Maps each extra window start tick to the day it last fired. A missing key is read as -1, so
     * a newly configured window can fire on any day.
     */
    private static final Map<Integer, Long> lastCustomSpawnCheckDayByStart = new HashMap<>();

    /**
     * Length of every spawn window in ticks. Checks run every 20 ticks, so a clock moving at
     * normal speed samples a window five times, and the stored day numbers keep it from firing
     * more than once per day.
     */
    private static final long SPAWN_CHECK_WINDOW_TICKS = 100L;

    /**
     * Source of raid ids. The id is taken before wave 1 is spawned, so a raid that fails to start
     * still uses up a number.
     */
    private static int nextCustomRaidBarId = 1;
    /**
     * Keyed by raid id. Insertion order means raids in a level are ticked in the order they
     * started. Entries are removed only through the iterator in tickActiveCustomRaidBars.
     */
    private static final Map<Integer, ActiveCustomRaidBar> ACTIVE_CUSTOM_RAID_BARS = new LinkedHashMap<>();
    /**
     * Suggests every registered entity type id as a resource location.
     */
    private static final SuggestionProvider<CommandSourceStack> ENTITY_ID_SUGGESTIONS =
            (ctx, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ENTITY_TYPE.keySet(), builder);
    /**
     * Suggests the ids of all raid types that DynamicRaidTypeManager lists at the moment the
     * player types.
     */
    private static final SuggestionProvider<CommandSourceStack> RAID_TYPE_ID_SUGGESTIONS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(
                    DynamicRaidTypeManager.listAll().stream().map(def -> def.id),
                    builder
            );
    /**
     * Colony ids come from the level of the command source. They are turned into strings because
     * the suggest overload used here takes strings.
     */
    private static final SuggestionProvider<CommandSourceStack> COLONY_ID_SUGGESTIONS = (ctx, builder) -> {
        ServerLevel level = ctx.getSource().getLevel();
        List<Integer> colonyIds = MinecoloniesIntegration.getAllColonyIds(level);
        List<String> suggestions = new ArrayList<>();
        for (Integer id : colonyIds) {
            suggestions.add(String.valueOf(id));
        }
        return SharedSuggestionProvider.suggest(suggestions, builder);
    };

    /**
     * Adds both handlers to the NeoForge event bus. Nothing else in this class subscribes them, so
     * raids neither tick nor have commands until this is called.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(RaidEventHandler::onServerTick);
        NeoForge.EVENT_BUS.addListener(RaidEventHandler::onRegisterCommands);
    }

    /**
     * Fires after each server tick. Active raids are advanced first, then one scheduled or legacy
     * raid attempt may be made.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        // The check comes before the counter, so ticks without an overworld are not counted toward
        // the 20-tick rhythm.
        if (event.getServer().overworld() == null) {
            return;
        }

        tickCounter++;

        // At the normal rate of 20 ticks per second, the rest of this method runs about once per
        // second.
        if (tickCounter % 20 != 0) {
            return;
        }

        // Raid timing reads only the overworld's clock and players. Active raids in other levels
        // are still ticked by the loop below.
        ServerLevel world = event.getServer().overworld();

        // Each level advances the bars of the raids running in it, so a raid forced in another
        // dimension is ticked too.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            tickActiveCustomRaidBars(level);
        }

        // This check comes after the bars are ticked, so turning custom raids off stops new raids
        // but lets running ones finish.
        if (!CustomRaidConfig.ENABLE_CUSTOM_RAIDS.get()) {
            return;
        }

        // Boolean.TRUE.equals treats a null config value as false, which selects the legacy timer.
        if (Boolean.TRUE.equals(CustomRaidConfig.USE_MINECOLONIES_RAID_TIMING.get())) {
            tryMinecoloniesScheduledRaids(world);
        } else {
            tryLegacyTimedRaid(world);
        }
    }

    /**
     * Scheduled mode makes a raid attempt only when a spawn window for the current day is hit.
     * Windows are nightfall (13000), midday (6000) when some raid type may spawn then, and the
     * extra window starts. The clock may stand still, run backward, move forward by less than a day
     * (across the day change too) or jump a day or more; each case is handled separately so that a
     * window fires at most once per day.
     */
    private static void tryMinecoloniesScheduledRaids(ServerLevel world) {
        // Splits the absolute day time into a day index and a tick within the day. For example,
        // 37000 gives day 1 and time of day 13000.
        long dayTime = world.getDayTime();
        long day = dayTime / 24000L;
        long timeOfDay = dayTime % 24000L;

        // The previous sample is read before it is overwritten, so the next call compares against
        // this one.
        long previousDayTime = lastObservedDayTime;
        lastObservedDayTime = dayTime;

        boolean shouldAttempt = false;

        // The first sample, a clock that stood still, or a clock set backward gives no forward
        // step to test for a crossing. In those cases a window counts only when this sample falls
        // inside it.
        if (previousDayTime < 0L || dayTime <= previousDayTime) {
            // Only the nightfall window adds to the night counter; midday and extra windows just
            // allow an attempt.
            if (detectTimedSpawnWindow(day, timeOfDay, DynamicRaidTypeManager.NIGHT_START_TICK, lastNightfallDay)) {
                lastNightfallDay = day;
                nightsSinceLastCustomRaid++;
                shouldAttempt = true;
            }

            // When no raid type may spawn at midday, the day is left unmarked, so a later sample
            // inside the same window can still fire if eligibility changes.
            if (detectTimedSpawnWindow(day, timeOfDay, DynamicRaidTypeManager.DAY_CHECK_TICK, lastDaySpawnCheckDay)
                    && DynamicRaidTypeManager.hasEligibleRaidsAtTime(DynamicRaidTypeManager.DAY_CHECK_TICK)) {
                lastDaySpawnCheckDay = day;
                shouldAttempt = true;
            }

            // Only the first extra window that fires and has an eligible raid type is marked.
            // Other windows hit by the same sample stay unmarked and can fire on a later sample.
            for (int customStart : DynamicRaidTypeManager.getCustomSpawnWindowStarts()) {
                long lastCustomDay = lastCustomSpawnCheckDayByStart.getOrDefault(customStart, -1L);
                if (!detectTimedSpawnWindow(day, timeOfDay, customStart, lastCustomDay)) {
                    continue;
                }
                if (!DynamicRaidTypeManager.hasEligibleRaidsAtTime(customStart)) {
                    continue;
                }
                lastCustomSpawnCheckDayByStart.put(customStart, day);
                shouldAttempt = true;
                break;
            }
        } else {
            // Used only by the jump branch below, to count how many days were skipped.
            long previousDay = previousDayTime / 24000L;

            // The clock moved forward by less than a day, which includes the step across the day
            // change. A window counts if this sample is inside it or if the step from the previous
            // sample jumped over its start.
            if (dayTime - previousDayTime < 24000L) {
                if (shouldTriggerSpawnWindow(previousDayTime, dayTime, day, timeOfDay, DynamicRaidTypeManager.NIGHT_START_TICK, lastNightfallDay)) {
                    lastNightfallDay = day;
                    nightsSinceLastCustomRaid++;
                    shouldAttempt = true;
                }

                if (shouldTriggerSpawnWindow(previousDayTime, dayTime, day, timeOfDay, DynamicRaidTypeManager.DAY_CHECK_TICK, lastDaySpawnCheckDay)
                        && DynamicRaidTypeManager.hasEligibleRaidsAtTime(DynamicRaidTypeManager.DAY_CHECK_TICK)) {
                    lastDaySpawnCheckDay = day;
                    shouldAttempt = true;
                }

                for (int customStart : DynamicRaidTypeManager.getCustomSpawnWindowStarts()) {
                    long lastCustomDay = lastCustomSpawnCheckDayByStart.getOrDefault(customStart, -1L);
                    if (!shouldTriggerSpawnWindow(previousDayTime, dayTime, day, timeOfDay, customStart, lastCustomDay)) {
                        continue;
                    }
                    if (!DynamicRaidTypeManager.hasEligibleRaidsAtTime(customStart)) {
                        continue;
                    }
                    lastCustomSpawnCheckDayByStart.put(customStart, day);
                    shouldAttempt = true;
                    break;
                }
            } else {
                // The clock jumped forward by a day or more. Each day passed counts as one night:
                // previous day 10 and current day 12 add 2, and the cast is capped at
                // Integer.MAX_VALUE. Nightfall and midday are marked done for the new day, and the
                // attempt depends only on a raid type being allowed at the current time.
                nightsSinceLastCustomRaid += (int) Math.min(day - previousDay, Integer.MAX_VALUE);
                lastNightfallDay = day;
                lastDaySpawnCheckDay = day;
                if (DynamicRaidTypeManager.hasEligibleRaidsAtTime(timeOfDay)) {
                    shouldAttempt = true;
                }
            }
        }

        // No window fired on this sample, so no attempt and no random roll are made.
        if (!shouldAttempt) {
            return;
        }

        // The roll uses the night counter and the world random. When it refuses, the counter is
        // kept, so the next nightfall passes a larger count.
        if (!MinecoloniesIntegration.shouldRaidThisNight(nightsSinceLastCustomRaid, world.getRandom())) {
            return;
        }

        // Checked again at the actual time of day, not at the window start. A window caught by
        // crossing start 6000 on a sample at 6010 is judged at 6010.
        if (!DynamicRaidTypeManager.hasEligibleRaidsAtTime(timeOfDay)) {
            return;
        }

        RandomSource random = world.getRandom();
        // The anchor is any player in the overworld. With nobody online, no raid happens and the
        // night counter keeps growing.
        ServerPlayer anchor = getRandomPlayer(world, random);
        if (anchor == null) {
            return;
        }

        // No preferred type, no forced count, no forced colony, and manual set to false, so
        // time-of-day rules and native raid triggering both apply.
        RaidExecutionResult result = runRaidFlow(world, anchor, random, null, -1, -1, false);
        if (result.success) {
            // Only a success resets the counter, so failed attempts keep adding nights.
            nightsSinceLastCustomRaid = 0;
        } else {
            LOGGER.debug("Scheduled custom raid attempt failed: {}", result.message);
        }
    }

    /**
     * Used only when the clock moved forward by less than a day. Having already fired today wins
     * over everything, then a sample inside the window, then a jump over its start.
     */
    private static boolean shouldTriggerSpawnWindow(
            long previousDayTime,
            long dayTime,
            long day,
            long timeOfDay,
            long windowStart,
            long lastTriggeredDay
    ) {
        // A window that already fired today never fires again that day, even if the clock moves
        // through it a second time.
        if (day == lastTriggeredDay) {
            return false;
        }

        if (isInsideSpawnWindow(timeOfDay, windowStart)) {
            return true;
        }

        return crossedSpawnWindow(previousDayTime, dayTime, windowStart);
    }

    private static boolean isInsideSpawnWindow(long timeOfDay, long windowStart) {
        return timeOfDay >= windowStart && timeOfDay < windowStart + SPAWN_CHECK_WINDOW_TICKS;
    }

    /**
     * True when the forward step from previousDayTime to currentDayTime passed windowStart; a step
     * of a day or more passes every window. Within one day, windowStart must lie in
     * (previous, current]: previous 12990, current 13010 and start 13000 give true. A step across
     * the day change passes the starts after previous and those up to current: previous 23980 and
     * current 24000 pass only a start of 0. A start equal to previous is left out because that
     * sample was already inside the window.
     */
    private static boolean crossedSpawnWindow(long previousDayTime, long currentDayTime, long windowStart) {
        if (currentDayTime <= previousDayTime) {
            return false;
        }

        if (currentDayTime - previousDayTime >= 24000L) {
            return true;
        }

        // Both ends are reduced to a time of day because the window starts are given as ticks
        // within a day.
        long previousTimeOfDay = previousDayTime % 24000L;
        long currentTimeOfDay = currentDayTime % 24000L;

        if (previousTimeOfDay < currentTimeOfDay) {
            return windowStart > previousTimeOfDay && windowStart <= currentTimeOfDay;
        }

        return windowStart > previousTimeOfDay || windowStart <= currentTimeOfDay;
    }

    /**
     * Fires only when this sample lands in the window itself. With start 13000, time of day 13050
     * fires and 13100 does not, so a clock set past a window skips it.
     */
    private static boolean detectTimedSpawnWindow(long day, long timeOfDay, long windowStart, long lastTriggeredDay) {
        if (day == lastTriggeredDay) {
            return false;
        }

        return isInsideSpawnWindow(timeOfDay, windowStart);
    }

    /**
     * Each call, once every 20 ticks, passes the cooldown, checks that some type may spawn now,
     * and rolls a 1-in-chance die before picking a player. With RAID_CHANCE 600, about one call in
     * 600 gets past the roll. The configured chance must be positive, because it is the bound for
     * nextInt.
     */
    private static void tryLegacyTimedRaid(ServerLevel world) {
        long gameTime = world.getGameTime();
        if (gameTime < nextRaidAllowedGameTime) {
            return;
        }

        RandomSource random = world.getRandom();

        long timeOfDay = world.getDayTime() % 24000L;
        if (!DynamicRaidTypeManager.hasEligibleRaidsAtTime(timeOfDay)) {
            return;
        }

        int chance = CustomRaidConfig.RAID_CHANCE.get();
        if (random.nextInt(chance) != 0) {
            return;
        }

        ServerPlayer anchor = getRandomPlayer(world, random);
        if (anchor == null) {
            return;
        }

        RaidExecutionResult result = runRaidFlow(world, anchor, random, null, -1, -1, false);

        if (result.success) {
            // Seconds are turned into ticks at 20 per second, so 300 seconds blocks attempts for
            // 6000 ticks.
            int cooldownSeconds = CustomRaidConfig.RAID_COOLDOWN_SECONDS.get();
            nextRaidAllowedGameTime = gameTime + (long) cooldownSeconds * 20L;
        }
    }

    /**
     * Called after a successful forced raid. Scheduled raids then count nights from zero, and the
     * legacy cooldown is cleared so its next roll can happen at once.
     */
    private static void resetRaidTimingAfterForcedRaid() {
        nightsSinceLastCustomRaid = 0;
        nextRaidAllowedGameTime = 0L;
    }

    /**
     * The same command tree is registered under two root literals, so each subcommand works under
     * either name.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        registerCommands(event, "minecoloniescustomraids");
        registerCommands(event, "customraids");
    }

    private static void registerCommands(RegisterCommandsEvent event, String baseCommand) {
        // Every subcommand needs permission level 2. Brigadier enforces the argument bounds before
        // any handler runs, for example count 1 to 50, entry index 0 to 99 and weight 1 to 1000.
        // The force and forcecolony branches differ only in whether a colony id is passed on;
        // count is -1 when omitted.
        event.getDispatcher().register(
                Commands.literal(baseCommand)
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("reload")
                                .executes(ctx -> reloadRaidTypes(ctx.getSource()))
                        )
                        .then(Commands.literal("colonyinfo")
                                .then(Commands.argument("colonyId", IntegerArgumentType.integer(1))
                                        .suggests(COLONY_ID_SUGGESTIONS)
                                        .executes(ctx -> colonyInfo(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "colonyId")
                                        ))
                                )
                        )
                        .then(Commands.literal("force")
                                .executes(ctx -> forceRaid(ctx.getSource(), null, -1, null))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 50))
                                        .executes(ctx -> forceRaid(
                                                ctx.getSource(),
                                                null,
                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                null
                                        ))
                                )
                                .then(Commands.argument("typeId", StringArgumentType.word())
                                        .suggests(RAID_TYPE_ID_SUGGESTIONS)
                                        .executes(ctx -> forceRaid(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "typeId"),
                                                -1,
                                                null
                                        ))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 50))
                                                .executes(ctx -> forceRaid(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "typeId"),
                                                        IntegerArgumentType.getInteger(ctx, "count"),
                                                        null
                                                ))
                                        )
                                )
                        )
                        .then(Commands.literal("forcecolony")
                                .then(Commands.argument("colonyId", IntegerArgumentType.integer(1))
                                        .executes(ctx -> forceRaid(ctx.getSource(), null, -1, IntegerArgumentType.getInteger(ctx, "colonyId")))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 50))
                                                .executes(ctx -> forceRaid(
                                                        ctx.getSource(),
                                                        null,
                                                        IntegerArgumentType.getInteger(ctx, "count"),
                                                        IntegerArgumentType.getInteger(ctx, "colonyId")
                                                ))
                                        )
                                        .then(Commands.argument("typeId", StringArgumentType.word())
                                                .suggests(RAID_TYPE_ID_SUGGESTIONS)
                                                .executes(ctx -> forceRaid(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "typeId"),
                                                        -1,
                                                        IntegerArgumentType.getInteger(ctx, "colonyId")
                                                ))
                                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 50))
                                                        .executes(ctx -> forceRaid(
                                                                ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "typeId"),
                                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                                IntegerArgumentType.getInteger(ctx, "colonyId")
                                                        ))
                                                )
                                        )
                                )
                        )
                        .then(Commands.literal("raidtype")
                                .then(Commands.literal("list")
                                        .executes(ctx -> listRaidTypes(ctx.getSource()))
                                )
                                .then(Commands.literal("add")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .then(Commands.argument("entityId", StringArgumentType.word())
                                                        .suggests(ENTITY_ID_SUGGESTIONS)
                                                        .then(Commands.argument("minRaidLevel", IntegerArgumentType.integer(0, 10000))
                                                                .then(Commands.argument("weight", IntegerArgumentType.integer(1, 1000))
                                                                        .then(Commands.argument("minSpawn", IntegerArgumentType.integer(1, 100))
                                                                                .then(Commands.argument("maxSpawn", IntegerArgumentType.integer(1, 100))
                                                                                        .then(Commands.argument("minecoloniesRaidType", StringArgumentType.word())
                                                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                                                                        Arrays.asList(MinecoloniesIntegration.DEFAULT_MINECOLONIES_RAID_TYPES),
                                                                                                        builder
                                                                                                ))
                                                                                                .executes(ctx -> addRaidType(
                                                                                                        ctx.getSource(),
                                                                                                        StringArgumentType.getString(ctx, "id"),
                                                                                                        StringArgumentType.getString(ctx, "entityId"),
                                                                                                        IntegerArgumentType.getInteger(ctx, "minRaidLevel"),
                                                                                                        IntegerArgumentType.getInteger(ctx, "weight"),
                                                                                                        IntegerArgumentType.getInteger(ctx, "minSpawn"),
                                                                                                        IntegerArgumentType.getInteger(ctx, "maxSpawn"),
                                                                                                        StringArgumentType.getString(ctx, "minecoloniesRaidType")
                                                                                                ))
                                                                                        )
                                                                                )
                                                                        )
                                                                )
                                                        )
                                                )
                                        )
                                )
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RAID_TYPE_ID_SUGGESTIONS)
                                                .executes(ctx -> removeRaidType(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "id")
                                                ))
                                        )
                                )
                                .then(Commands.literal("enable")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RAID_TYPE_ID_SUGGESTIONS)
                                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                                        .executes(ctx -> setRaidTypeEnabled(
                                                                ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "id"),
                                                                BoolArgumentType.getBool(ctx, "enabled")
                                                        ))
                                                )
                                        )
                                )
                                .then(Commands.literal("addentry")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RAID_TYPE_ID_SUGGESTIONS)
                                                .then(Commands.argument("entityId", StringArgumentType.word())
                                                        .suggests(ENTITY_ID_SUGGESTIONS)
                                                        .then(Commands.argument("minSpawn", IntegerArgumentType.integer(1, 100))
                                                                .then(Commands.argument("maxSpawn", IntegerArgumentType.integer(1, 100))
                                                                        .executes(ctx -> addRaidTypeEntry(
                                                                                ctx.getSource(),
                                                                                StringArgumentType.getString(ctx, "id"),
                                                                                StringArgumentType.getString(ctx, "entityId"),
                                                                                IntegerArgumentType.getInteger(ctx, "minSpawn"),
                                                                                IntegerArgumentType.getInteger(ctx, "maxSpawn")
                                                                        ))
                                                                )
                                                        )
                                                )
                                        )
                                )
                                .then(Commands.literal("removeentry")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RAID_TYPE_ID_SUGGESTIONS)
                                                .then(Commands.argument("index", IntegerArgumentType.integer(0, 99))
                                                        .executes(ctx -> removeRaidTypeEntry(
                                                                ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "id"),
                                                                IntegerArgumentType.getInteger(ctx, "index")
                                                        ))
                                                )
                                        )
                                )
                                .then(Commands.literal("setentry")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RAID_TYPE_ID_SUGGESTIONS)
                                                .then(Commands.argument("index", IntegerArgumentType.integer(0, 99))
                                                        .then(Commands.argument("entityId", StringArgumentType.word())
                                                                .suggests(ENTITY_ID_SUGGESTIONS)
                                                                .then(Commands.argument("minSpawn", IntegerArgumentType.integer(1, 100))
                                                                        .then(Commands.argument("maxSpawn", IntegerArgumentType.integer(1, 100))
                                                                                .executes(ctx -> setRaidTypeEntry(
                                                                                        ctx.getSource(),
                                                                                        StringArgumentType.getString(ctx, "id"),
                                                                                        IntegerArgumentType.getInteger(ctx, "index"),
                                                                                        StringArgumentType.getString(ctx, "entityId"),
                                                                                        IntegerArgumentType.getInteger(ctx, "minSpawn"),
                                                                                        IntegerArgumentType.getInteger(ctx, "maxSpawn")
                                                                                ))
                                                                        )
                                                                )
                                                        )
                                                )
                                        )
                                )
                                .then(Commands.literal("setentity")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RAID_TYPE_ID_SUGGESTIONS)
                                                .then(Commands.argument("entityId", StringArgumentType.word())
                                                        .suggests(ENTITY_ID_SUGGESTIONS)
                                                        .executes(ctx -> setRaidTypeEntity(
                                                                ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "id"),
                                                                StringArgumentType.getString(ctx, "entityId")
                                                        ))
                                                )
                                        )
                                )
                                .then(Commands.literal("setlevel")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RAID_TYPE_ID_SUGGESTIONS)
                                                .then(Commands.argument("minRaidLevel", IntegerArgumentType.integer(0, 10000))
                                                        .executes(ctx -> setRaidTypeLevel(
                                                                ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "id"),
                                                                IntegerArgumentType.getInteger(ctx, "minRaidLevel")
                                                        ))
                                                )
                                        )
                                )
                                .then(Commands.literal("setweight")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RAID_TYPE_ID_SUGGESTIONS)
                                                .then(Commands.argument("weight", IntegerArgumentType.integer(1, 1000))
                                                        .executes(ctx -> setRaidTypeWeight(
                                                                ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "id"),
                                                                IntegerArgumentType.getInteger(ctx, "weight")
                                                        ))
                                                )
                                        )
                                )
                                .then(Commands.literal("setcount")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RAID_TYPE_ID_SUGGESTIONS)
                                                .then(Commands.argument("minSpawn", IntegerArgumentType.integer(1, 100))
                                                        .then(Commands.argument("maxSpawn", IntegerArgumentType.integer(1, 100))
                                                                .executes(ctx -> setRaidTypeCount(
                                                                        ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "id"),
                                                                        IntegerArgumentType.getInteger(ctx, "minSpawn"),
                                                                        IntegerArgumentType.getInteger(ctx, "maxSpawn")
                                                                ))
                                                        )
                                                )
                                        )
                                )
                                .then(Commands.literal("setmcraid")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RAID_TYPE_ID_SUGGESTIONS)
                                                .then(Commands.argument("minecoloniesRaidType", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                                Arrays.asList(MinecoloniesIntegration.DEFAULT_MINECOLONIES_RAID_TYPES),
                                                                builder
                                                        ))
                                                        .executes(ctx -> setRaidTypeMinecoloniesType(
                                                                ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "id"),
                                                                StringArgumentType.getString(ctx, "minecoloniesRaidType")
                                                        ))
                                                )
                                        )
                                )
                        )
        );
    }

    /**
     * Returns 1 as the command result once the manager has reloaded.
     */
    private static int reloadRaidTypes(CommandSourceStack source) {
        DynamicRaidTypeManager.reload();
        source.sendSuccess(() -> Component.literal("Custom raid types reloaded."), false);
        return 1;
    }

    /**
     * A negative raid level from the integration means the colony id could not be resolved, so the
     * command fails and returns 0.
     */
    private static int colonyInfo(CommandSourceStack source, int colonyId) {
        ServerLevel level = source.getLevel();
        int raidLevel = MinecoloniesIntegration.getColonyRaidLevelById(level, colonyId);

        if (raidLevel < 0) {
            source.sendFailure(Component.literal("Could not find colony with ID: " + colonyId));
            return 0;
        }

        // The section-sign codes set chat colors in the literal text.
        source.sendSuccess(() -> Component.literal(
                "§6=== Colony Info (ID: " + colonyId + ") ===\n" +
                "§eRaid Level: §a" + raidLevel
        ), false);

        LOGGER.info("Colony {} raid level: {}", colonyId, raidLevel);
        return 1;
    }

    /**
     * The command result is the number of raid types, and 0 when the list is empty. Each type is
     * sent as its own feedback line.
     */
    private static int listRaidTypes(CommandSourceStack source) {
        List<DynamicRaidTypeManager.RaidTypeDefinition> list = DynamicRaidTypeManager.listAll();
        if (list.isEmpty()) {
            source.sendFailure(Component.literal("No raid types configured."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Configured raid types: " + list.size()), false);
        for (DynamicRaidTypeManager.RaidTypeDefinition def : list) {
            source.sendSuccess(() -> Component.literal(
                    "- " + def.id +
                            " name=\"" + def.displayName + "\"" +
                            " composition=" + DynamicRaidTypeManager.formatCompositionSummary(def) +
                            " enabled=" + def.enabled +
                      " minLevel=" + def.minColonyRaidLevel +
                      " weight=" + def.weight +
                      " totalCount=" + def.minSpawnCount + "-" + def.maxSpawnCount +
                      " mcRaid=" + def.minecoloniesRaidType
            ), false);
        }
        return list.size();
    }

    /**
     * The entity id is checked first, so a bad id leaves no definition behind. The new type is
     * enabled, uses its id as display name, and has a single root spawn entry. addOrReplace
     * receives it whole.
     */
    private static int addRaidType(
            CommandSourceStack source,
            String id,
            String entityId,
            int minLevel,
            int weight,
          int minSpawn,
          int maxSpawn,
          String mcRaidType
    ) {
        if (!isEntityTypeValid(entityId)) {
            source.sendFailure(Component.literal("Invalid entity id: " + entityId));
            return 0;
        }

        DynamicRaidTypeManager.RaidTypeDefinition def = new DynamicRaidTypeManager.RaidTypeDefinition();
        def.id = id;
        def.enabled = true;
        def.displayName = id;
        // Same template that runRaidFlow falls back to, where {raid} is filled in by
        // formatRaidMessage.
        def.chatMessage = "A {raid} has begun near your colony!";
        def.minColonyRaidLevel = minLevel;
        def.weight = weight;
      def.minecoloniesRaidType = mcRaidType;
        def.spawnEntries = new ArrayList<>();
        def.spawnEntries.add(DynamicRaidTypeManager.createSpawnEntry(entityId, minSpawn, maxSpawn));

        DynamicRaidTypeManager.addOrReplace(def);
        // Passing true also sends the feedback to other operators.
        source.sendSuccess(() -> Component.literal("Added raid type: " + id), true);
        return 1;
    }

    /**
     * remove reports false for an unknown id, which becomes a failure with result 0.
     */
    private static int removeRaidType(CommandSourceStack source, String id) {
        boolean removed = DynamicRaidTypeManager.remove(id);
        if (!removed) {
            source.sendFailure(Component.literal("Raid type not found: " + id));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Removed raid type: " + id), true);
        return 1;
    }

    /**
     * The definition from getById is changed in place and then handed back to addOrReplace to
     * store the change.
     */
    private static int setRaidTypeEnabled(CommandSourceStack source, String id, boolean enabled) {
        DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.getById(id);
        if (def == null) {
            source.sendFailure(Component.literal("Raid type not found: " + id));
            return 0;
        }

        def.enabled = enabled;
        DynamicRaidTypeManager.addOrReplace(def);
        source.sendSuccess(() -> Component.literal("Updated enabled=" + enabled + " for " + def.id), true);
        return 1;
    }

    /**
     * The new entry is appended to wave 1, after the entity id and the raid type are both checked.
     */
    private static int addRaidTypeEntry(CommandSourceStack source, String id, String entityId, int minSpawn, int maxSpawn) {
        if (!DynamicRaidTypeManager.isEntityTypeValid(entityId)) {
            source.sendFailure(Component.literal("Invalid entity id: " + entityId));
            return 0;
        }

        DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.getById(id);
        if (def == null) {
            source.sendFailure(Component.literal("Raid type not found: " + id));
            return 0;
        }
        // The root spawnEntries are rebuilt from wave 1 on save, so the edit goes to wave 1.
        DynamicRaidTypeManager.RaidWaveDefinition firstWave = DynamicRaidTypeManager.getWave(def, 0);

        // A wave whose list is null gets a fresh list, so the first entry can be added.
        if (firstWave.spawnEntries == null) {
            firstWave.spawnEntries = new ArrayList<>();
        }
        firstWave.spawnEntries.add(DynamicRaidTypeManager.createSpawnEntry(entityId, minSpawn, maxSpawn));
        DynamicRaidTypeManager.addOrReplace(def);

        source.sendSuccess(
                () -> Component.literal("Added entry to " + def.id + ": " + entityId + " " + minSpawn + "-" + maxSpawn),
                true
        );
        return 1;
    }

    /**
     * Brigadier caps the index at 99, but the list may be shorter, so the real size is checked
     * here. With three entries, index 3 is rejected.
     */
    private static int removeRaidTypeEntry(CommandSourceStack source, String id, int index) {
        DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.getById(id);
        if (def == null) {
            source.sendFailure(Component.literal("Raid type not found: " + id));
            return 0;
        }
        DynamicRaidTypeManager.RaidWaveDefinition firstWave = DynamicRaidTypeManager.getWave(def, 0);

        if (firstWave.spawnEntries == null || index < 0 || index >= firstWave.spawnEntries.size()) {
            source.sendFailure(Component.literal("Entry index out of range: " + index));
            return 0;
        }

        // Refuses to empty the list, so wave 1 always keeps at least one spawn entry through this
        // command.
        if (firstWave.spawnEntries.size() <= 1) {
            source.sendFailure(Component.literal("Cannot remove the last spawn entry from " + def.id));
            return 0;
        }

        // remove(int) removes by position and returns the entry, whose entity id goes into the
        // feedback.
        DynamicRaidTypeManager.RaidSpawnEntry removed = firstWave.spawnEntries.remove(index);
        DynamicRaidTypeManager.addOrReplace(def);

        source.sendSuccess(
                () -> Component.literal("Removed entry " + index + " from " + def.id + ": " + removed.entityId),
                true
        );
        return 1;
    }

    /**
     * Overwrites the entity and both counts of one existing wave 1 entry in place. Unlike
     * removeentry, it never changes the number of entries.
     */
    private static int setRaidTypeEntry(
            CommandSourceStack source,
            String id,
            int index,
            String entityId,
            int minSpawn,
            int maxSpawn
    ) {
        if (!DynamicRaidTypeManager.isEntityTypeValid(entityId)) {
            source.sendFailure(Component.literal("Invalid entity id: " + entityId));
            return 0;
        }

        DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.getById(id);
        if (def == null) {
            source.sendFailure(Component.literal("Raid type not found: " + id));
            return 0;
        }
        DynamicRaidTypeManager.RaidWaveDefinition firstWave = DynamicRaidTypeManager.getWave(def, 0);

        if (firstWave.spawnEntries == null || index < 0 || index >= firstWave.spawnEntries.size()) {
            source.sendFailure(Component.literal("Entry index out of range: " + index));
            return 0;
        }

        DynamicRaidTypeManager.RaidSpawnEntry entry = firstWave.spawnEntries.get(index);
        entry.entityId = entityId;
        entry.minCount = minSpawn;
        entry.maxCount = maxSpawn;
        DynamicRaidTypeManager.addOrReplace(def);

        source.sendSuccess(
                () -> Component.literal("Updated entry " + index + " for " + def.id + " => " + entityId + " " + minSpawn + "-" + maxSpawn),
                true
        );
        return 1;
    }

    /**
     * Changes only the first entry of wave 1. With no entries, it creates one with counts 1-2.
     */
    private static int setRaidTypeEntity(CommandSourceStack source, String id, String entityId) {
        if (!DynamicRaidTypeManager.isEntityTypeValid(entityId)) {
            source.sendFailure(Component.literal("Invalid entity id: " + entityId));
            return 0;
        }

        DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.getById(id);
        if (def == null) {
            source.sendFailure(Component.literal("Raid type not found: " + id));
            return 0;
        }
        DynamicRaidTypeManager.RaidWaveDefinition firstWave = DynamicRaidTypeManager.getWave(def, 0);

        // With nothing to edit, a new entry is created with counts 1 to 2.
        if (firstWave.spawnEntries == null || firstWave.spawnEntries.isEmpty()) {
            firstWave.spawnEntries = new ArrayList<>();
            firstWave.spawnEntries.add(DynamicRaidTypeManager.createSpawnEntry(entityId, 1, 2));
        } else {
            firstWave.spawnEntries.get(0).entityId = entityId;
        }
        DynamicRaidTypeManager.addOrReplace(def);
        source.sendSuccess(
                () -> Component.literal("Updated first entry entity for " + def.id + " => " + entityId + " (deprecated: use setentry)"),
                true
        );
        return 1;
    }

    /**
     * runFlow rejects a preferred raid type when the colony raid level is below this value.
     */
    private static int setRaidTypeLevel(CommandSourceStack source, String id, int level) {
        DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.getById(id);
        if (def == null) {
            source.sendFailure(Component.literal("Raid type not found: " + id));
            return 0;
        }

        def.minColonyRaidLevel = level;
        DynamicRaidTypeManager.addOrReplace(def);
        source.sendSuccess(() -> Component.literal("Updated minColonyRaidLevel for " + def.id + " => " + level), true);
        return 1;
    }

    private static int setRaidTypeWeight(CommandSourceStack source, String id, int weight) {
        DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.getById(id);
        if (def == null) {
            source.sendFailure(Component.literal("Raid type not found: " + id));
            return 0;
        }

        def.weight = weight;
        DynamicRaidTypeManager.addOrReplace(def);
        source.sendSuccess(() -> Component.literal("Updated weight for " + def.id + " => " + weight), true);
        return 1;
    }

    /**
     * Changes only the counts of wave 1's first entry. With no entries, it creates a
     * minecraft:zombie entry with these counts.
     */
    private static int setRaidTypeCount(CommandSourceStack source, String id, int minSpawn, int maxSpawn) {
        DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.getById(id);
        if (def == null) {
            source.sendFailure(Component.literal("Raid type not found: " + id));
            return 0;
        }
        DynamicRaidTypeManager.RaidWaveDefinition firstWave = DynamicRaidTypeManager.getWave(def, 0);

        // With nothing to edit, the new entry uses minecraft:zombie with the given counts.
        if (firstWave.spawnEntries == null || firstWave.spawnEntries.isEmpty()) {
            firstWave.spawnEntries = new ArrayList<>();
            firstWave.spawnEntries.add(DynamicRaidTypeManager.createSpawnEntry("minecraft:zombie", minSpawn, maxSpawn));
        } else {
            DynamicRaidTypeManager.RaidSpawnEntry entry = firstWave.spawnEntries.get(0);
            entry.minCount = minSpawn;
            entry.maxCount = maxSpawn;
        }
        DynamicRaidTypeManager.addOrReplace(def);
        source.sendSuccess(
                () -> Component.literal("Updated first entry count for " + def.id + " => " + minSpawn + "-" + maxSpawn + " (deprecated: use setentry)"),
                true
        );
        return 1;
    }

    /**
     * A blank value or "none" in any case makes runRaidFlow skip the native raid trigger for this
     * type.
     */
    private static int setRaidTypeMinecoloniesType(CommandSourceStack source, String id, String mcRaidType) {
        DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.getById(id);
        if (def == null) {
            source.sendFailure(Component.literal("Raid type not found: " + id));
            return 0;
        }

        def.minecoloniesRaidType = mcRaidType;
        DynamicRaidTypeManager.addOrReplace(def);
        source.sendSuccess(() -> Component.literal(
            "Updated minecolonies raid type for " + def.id + " => " + mcRaidType
        ), true);
        return 1;
    }

    /**
     * The player running the command anchors the raid. From the console, a random player in the
     * source's level is used. A null colony id becomes -1, meaning the colony around the anchor.
     * On success the command result is the number of mobs spawned.
     */
    private static int forceRaid(CommandSourceStack source, String preferredTypeId, int forcedCount, Integer forcedColonyId) {
        ServerLevel level = source.getLevel();
        RandomSource random = level.getRandom();

        ServerPlayer anchor = source.getPlayer();
        if (anchor == null) {
            anchor = getRandomPlayer(level, random);
        }

        if (anchor == null) {
            source.sendFailure(Component.literal("No online player found to anchor the raid."));
            return 0;
        }

        // Manual mode skips the time-of-day check for a preferred type and never triggers a native
        // raid.
        RaidExecutionResult result = runRaidFlow(
            level,
            anchor,
            random,
            preferredTypeId,
            forcedCount,
            forcedColonyId == null ? -1 : forcedColonyId,
            true
        );

        if (!result.success) {
            source.sendFailure(Component.literal(result.message));
            return 0;
        }

        source.sendSuccess(() -> Component.literal(result.message), true);
        // Runs after runRaidFlow set a new cooldown, so a forced raid leaves the legacy timer open
        // and the night counter at zero.
        resetRaidTimingAfterForcedRaid();
        return result.spawned;
    }

    /**
     * Steps in order: load raid types, resolve the colony center and raid level, choose a raid
     * type, choose a spawn center, optionally trigger a native raid, spawn wave 1 with its boss
     * bar, announce, log and set the cooldown. Each check that does not pass returns a fail result
     * whose message forceRaid shows to the command source.
     */
    private static RaidExecutionResult runRaidFlow(
            ServerLevel level,
            ServerPlayer anchor,
            RandomSource random,
            String preferredTypeId,
        int forcedCount,
          int forcedColonyId,
          boolean manual
    ) {
        DynamicRaidTypeManager.ensureLoaded();

        BlockPos townHallPos;
        int colonyRaidLevel;

        // A positive id targets that colony directly. Otherwise the anchor must stand inside its
        // nearest colony.
        if (forcedColonyId > 0) {
            townHallPos = MinecoloniesIntegration.findColonyCenterById(level, forcedColonyId);
            if (townHallPos == null) {
                return RaidExecutionResult.fail("Could not resolve MineColonies colony by id: " + forcedColonyId);
            }
            colonyRaidLevel = MinecoloniesIntegration.getColonyRaidLevelById(level, forcedColonyId);
        } else {
            boolean insideColony = MinecoloniesIntegration.isPlayerInsideClosestColony(level, anchor.blockPosition());
            if (!insideColony) {
                return RaidExecutionResult.fail("Player is not inside a MineColonies colony area.");
            }

            townHallPos = MinecoloniesIntegration.findClosestColonyCenter(level, anchor.blockPosition());
            // When no center can be found, the anchor's own position stands in for the town hall.
            if (townHallPos == null) {
                townHallPos = anchor.blockPosition();
            }

            colonyRaidLevel = MinecoloniesIntegration.getColonyRaidLevel(level, anchor.blockPosition());
        }

        // A negative level means the integration could not read it, on either branch.
        if (colonyRaidLevel < 0) {
            return RaidExecutionResult.fail("Could not read MineColonies colony raid level.");
        }

        DynamicRaidTypeManager.RaidTypeDefinition selected;
        // A named type must exist, meet the colony level, have valid spawn entries, and in
        // automatic mode be allowed at this time of day.
        if (preferredTypeId != null && !preferredTypeId.isBlank()) {
            selected = DynamicRaidTypeManager.getById(preferredTypeId);
            if (selected == null) {
                return RaidExecutionResult.fail("Raid type not found: " + preferredTypeId);
            }
            if (colonyRaidLevel < selected.minColonyRaidLevel) {
                return RaidExecutionResult.fail(
                        "Raid type requires colony raid level " + selected.minColonyRaidLevel +
                                ", current=" + colonyRaidLevel
                );
            }
            if (!DynamicRaidTypeManager.isEligible(selected)) {
                return RaidExecutionResult.fail("Raid type has no valid spawn entries: " + preferredTypeId);
            }

            long timeOfDay = level.getDayTime() % 24000L;
            if (!manual && !DynamicRaidTypeManager.isAllowedAtWorldTime(selected, timeOfDay)) {
                return RaidExecutionResult.fail(
                        "Raid type " + preferredTypeId + " cannot spawn at current world time (" + timeOfDay + " ticks)."
                );
            }
        } else {
            // Picks among types allowed for this colony level and time of day. A null result means
            // none qualify.
            long timeOfDay = level.getDayTime() % 24000L;
            selected = DynamicRaidTypeManager.pickRandomEligible(random, colonyRaidLevel, timeOfDay);
            if (selected == null) {
                return RaidExecutionResult.fail(
                        "No eligible raid type for colony raid level " + colonyRaidLevel + ". Use /customraids raidtype list."
                );
            }
        }

        // First looks for a point outside the colony on a ring around the town hall. If none is
        // found, it uses a random point within the search radius of the town hall.
        BlockPos raidCenter = findRaidSpawnOutsideColony(level, townHallPos, random);
        if (raidCenter == null) {
            raidCenter = findRaidLocationNearPosition(level, townHallPos, random);
        }
        if (raidCenter == null) {
            return RaidExecutionResult.fail("Could not resolve raid center.");
        }

        // null lets the native raid use its own size when no count was forced.
        Integer nativeCount = forcedCount > 0 ? forcedCount : null;
        boolean nativeRaid = false;
        // Native raids are only for automatic raids whose type names a native raid type other than
        // blank or "none".
        if (!manual && selected.minecoloniesRaidType != null && !selected.minecoloniesRaidType.isBlank() && !"none".equalsIgnoreCase(selected.minecoloniesRaidType)) {
            nativeRaid = MinecoloniesIntegration.triggerNativeRaid(level, townHallPos, raidCenter, selected.minecoloniesRaidType, nativeCount);
        }

        // A blank display name falls back to the raid type id.
        String raidName = (selected.displayName != null && !selected.displayName.isBlank()) ? selected.displayName : selected.id;
        String locationLabel = computeRaidLocationLabel(townHallPos, raidCenter);
        ActiveCustomRaidBar active = startCustomRaidBar(
                level,
                raidCenter,
                townHallPos,
                selected,
                raidName,
                colonyRaidLevel,
              locationLabel,
              random,
              forcedCount
        );

        // null means the type vanished or wave 1 spawned nothing. waveInitialCount is at least 1
        // whenever wave 1 succeeded.
        if (active == null || active.waveInitialCount <= 0) {
            return RaidExecutionResult.fail("Could not spawn any entities for raid type " + selected.id);
        }

        // At this point the raid total equals the size of wave 1.
        int spawned = active.totalSpawnedCount;

        String chatTemplate = selected.chatMessage != null && !selected.chatMessage.isBlank()
          ? selected.chatMessage
          : "A {raid} has begun near your colony!";
        String chatMessage = DynamicRaidTypeManager.formatRaidMessage(selected, chatTemplate, raidName, locationLabel, colonyRaidLevel, spawned, active.executedPlan);
        // The start message goes to every player in the level. Wave, victory and defeat messages
        // later go only to players within the raid's visibility radius.
        for (ServerPlayer player : level.players()) {
            player.sendSystemMessage(Component.literal(chatMessage));
        }

        String message = "Custom raid type=" + selected.id +
                " name=\"" + raidName + "\"" +
            " composition=" + DynamicRaidTypeManager.formatEntityPlaceholder(selected, spawned, active.executedPlan) +
            " targetColony=" + (forcedColonyId > 0 ? forcedColonyId : "nearest") +
                " colonyLevel=" + colonyRaidLevel +
                " spawned=" + spawned +
                " center=" + raidCenter.getX() + "," + raidCenter.getY() + "," + raidCenter.getZ() +
        " nativeRaid=" + nativeRaid +
        (manual ? " (manual)" : "");

        LOGGER.info(message);

        // Set for every successful raid, forced or not. For example, 600 seconds gives a cooldown
        // of 12000 ticks.
        int cooldownSeconds = CustomRaidConfig.RAID_COOLDOWN_SECONDS.get();
        nextRaidAllowedGameTime = level.getGameTime() + (long) cooldownSeconds * 20L;

        return RaidExecutionResult.ok(spawned, message);
    }

    /**
     * Makes count separate attempts and keeps only the ones that succeed. Five attempts with one
     * failure give spawned 4 and four UUIDs.
     */
    private static SpawnResult spawnEntities(ServerLevel level, BlockPos raidCenter, RandomSource random, String entityId, int count) {
        int spawned = 0;
        List<UUID> uuids = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            UUID spawnedUuid = spawnSingleEntity(level, raidCenter, random, entityId);
            if (spawnedUuid != null) {
                spawned++;
                uuids.add(spawnedUuid);
            }
        }

        return new SpawnResult(spawned, uuids);
    }

    /**
     * Returns the new entity's UUID, or null when the id does not parse, the entity cannot be
     * created or any exception is thrown. Catching here keeps one bad entry from stopping the rest
     * of the wave.
     */
    private static UUID spawnSingleEntity(ServerLevel level, BlockPos center, RandomSource random, String entityId) {
        try {
            // tryParse returns null for a malformed id instead of throwing.
            ResourceLocation entityLocation = ResourceLocation.tryParse(entityId);
            if (entityLocation == null) {
                LOGGER.warn("Invalid entity location: {}", entityId);
                return null;
            }

            EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(entityLocation);
            if (entityType == null) {
                LOGGER.warn("Entity type not found: {}", entityId);
                return null;
            }

            // Each offset lies between minus and plus half the radius. With radius 16 it runs from
            // -8 to just under 8 before the int cast truncates toward zero.
            double offsetRadius = CustomRaidConfig.RAID_SPAWN_OFFSET_RADIUS_BLOCKS.get();
            double offsetX = (random.nextDouble() - 0.5) * offsetRadius;
            double offsetZ = (random.nextDouble() - 0.5) * offsetRadius;

            // Starts 20 blocks above the center so the downward walk can find the ground beneath
            // the offset column.
            BlockPos spawnPos = center.offset((int) offsetX, 20, (int) offsetZ);

            // Walks down until the block below is solid or the minimum build height is reached,
            // then moves up one more block. With the center at y 65 and solid ground at y 64, the
            // walk starts at 85, stops at 65 and ends at 66.
            while (spawnPos.getY() > level.getMinBuildHeight() && !level.getBlockState(spawnPos.below()).isSolid()) {
                spawnPos = spawnPos.below();
            }
            spawnPos = spawnPos.above();

            Entity entity = entityType.create(level);
            if (entity == null) {
                return null;
            }

            // The +0.5 puts the entity in the middle of the block horizontally.
            entity.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);

            if (entity instanceof Mob mob) {
                // finalizeSpawn runs the usual spawn setup for the local difficulty. Marking the
                // mob persistent stops it from despawning, so it stays tracked for the whole raid.
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.SPAWNER, null);
                mob.setPersistenceRequired();
            }

            // The entity joins the level here. The returned UUID is how waves track it from now
            // on.
            level.addFreshEntity(entity);
            LOGGER.info("Spawned {} at {}", entityId, spawnPos);
            return entity.getUUID();
        } catch (Exception ex) {
            LOGGER.error("Error spawning entity {}", entityId, ex);
            return null;
        }
    }

    private static boolean isEntityTypeValid(String entityId) {
        return DynamicRaidTypeManager.isEntityTypeValid(entityId);
    }

    /**
     * Builds the raid record, its visibility radius and its boss bar, then spawns wave 1. The
     * record is added to ACTIVE_CUSTOM_RAID_BARS only if that wave spawned something. Otherwise
     * the bar is closed and null is returned.
     */
    private static ActiveCustomRaidBar startCustomRaidBar(
            ServerLevel level,
            BlockPos center,
            BlockPos targetPos,
            DynamicRaidTypeManager.RaidTypeDefinition raidDef,
            String raidName,
              int colonyRaidLevel,
              String locationLabel,
              RandomSource random,
              int forcedFirstWaveCount
    ) {
        ActiveCustomRaidBar active = new ActiveCustomRaidBar();
        active.id = nextCustomRaidBarId++;
        active.level = level;
        // immutable copies keep later changes to a mutable position from moving the raid.
        active.center = center.immutable();
        active.targetPos = targetPos.immutable();
        active.colonyRaidLevel = colonyRaidLevel;
        active.startGameTime = level.getGameTime();
        active.raidName = (raidName == null || raidName.isBlank()) ? "Raid" : raidName;
        active.raidTypeId = raidDef.id;
        active.raidLocationLabel = (locationLabel == null || locationLabel.isBlank())
            ? computeRaidLocationLabel(targetPos, center)
            : locationLabel;
        // The radius is at least 1. Its square is kept because every range test compares against
        // distSqr. A radius of 96 gives 9216.
        active.visibilityRadiusBlocks = Math.max(1, estimateRaidVisibilityRadius(level, targetPos));
        active.visibilityRadiusSq = (double) active.visibilityRadiusBlocks * active.visibilityRadiusBlocks;

        int waveCount = DynamicRaidTypeManager.getWaveCount(raidDef);
        active.totalWaveCount = waveCount;
        // The same random source is used for every later wave of this raid.
        active.raidRandom = random;
        // Zero or less means no forced count. beginWave only uses this for wave index 0.
        active.forcedFirstWaveCount = Math.max(0, forcedFirstWaveCount);

        // NOTCHED_10 draws the bar in ten segments. The title is replaced with a wave-aware one
        // once the first wave starts.
        active.bossBar = new ServerBossEvent(
            Component.literal(DynamicRaidTypeManager.formatRaidTitle(active.raidName, active.raidLocationLabel)),
                BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.NOTCHED_10
        );
        active.bossBar.setVisible(true);
        active.bossBar.setProgress(1.0f);

        // populate wave 0
        if (!beginWave(active, 0)) {
            closeBossBar(active);
            return null;
        }

        ACTIVE_CUSTOM_RAID_BARS.put(active.id, active);
        syncBossBarPlayers(active);
        return active;
    }

    /**
     * Looks the definition up by id each time, so reloads and edits affect later waves, and a
     * removed type stops the raid. It clears the per-wave tracking, spawns every instruction of
     * the plan, and records both a per-wave plan and a merged whole-raid plan. It returns false
     * when nothing spawned.
     */
    private static boolean beginWave(ActiveCustomRaidBar active, int waveIndex) {
        DynamicRaidTypeManager.RaidTypeDefinition def = active.raidTypeId != null
                ? DynamicRaidTypeManager.getById(active.raidTypeId) : null;
        if (def == null) {
            return false;
        }

        DynamicRaidTypeManager.RaidWaveDefinition wave = DynamicRaidTypeManager.getWave(def, waveIndex);
        if (wave == null) {
            return false;
        }

        List<DynamicRaidTypeManager.SpawnInstruction> spawnPlan;
        // A forced count applies only to the first wave. Later waves always roll their own plan.
        if (waveIndex == 0 && active.forcedFirstWaveCount > 0) {
            spawnPlan = DynamicRaidTypeManager.resolveForcedSpawnPlanForWave(def, waveIndex, active.forcedFirstWaveCount);
        } else {
            spawnPlan = DynamicRaidTypeManager.resolveSpawnPlanForWave(def, waveIndex, active.raidRandom, false);
        }
        active.entityUuids.clear();
        active.behaviorCycleStartTime.clear();
        active.waveExecutedPlan = new ArrayList<>();

        int spawned = 0;
        for (DynamicRaidTypeManager.SpawnInstruction instruction : spawnPlan) {
            SpawnResult spawnResult = spawnEntities(active.level, active.center, active.raidRandom, instruction.entityId(), instruction.count());
            // Instructions that spawned nothing are left out of both executed plans and out of the
            // counts.
            if (spawnResult.spawned <= 0) {
                continue;
            }
            active.waveExecutedPlan.add(new DynamicRaidTypeManager.SpawnInstruction(instruction.entityId(), spawnResult.spawned));
            spawned += spawnResult.spawned;
            active.totalSpawnedCount += spawnResult.spawned;
            active.entityUuids.addAll(spawnResult.spawnedEntityUuids);
            mergeExecutedPlan(active.executedPlan, instruction.entityId(), spawnResult.spawned);
        }
        // The caller ends the raid when a wave brings no mobs, whether it is the first wave or a
        // later one.
        if (spawned <= 0) {
            return false;
        }

        active.currentWaveIndex = waveIndex;
        // Kept at 1 or more so the progress division in the tick loop never divides by zero.
        active.waveInitialCount = Math.max(1, spawned);
        active.initialCount = active.totalSpawnedCount;
        active.waveStartGameTime = active.level.getGameTime();
        active.waveState = WaveState.ACTIVE;
        active.interWaveUntilTick = 0L;
        updateBossBarTitle(active);
        active.bossBar.setProgress(1.0f);
        syncBossBarPlayers(active);
        return true;
    }

    /**
     * Adds count to the entry with the same entity id, or appends a new one. Entries are replaced,
     * not changed, so order is kept: zombie 3 then zombie 2 leaves one zombie entry of 5 in its
     * first place.
     */
    private static void mergeExecutedPlan(List<DynamicRaidTypeManager.SpawnInstruction> executedPlan, String entityId, int count) {
        for (int i = 0; i < executedPlan.size(); i++) {
            DynamicRaidTypeManager.SpawnInstruction existing = executedPlan.get(i);
            if (existing.entityId().equals(entityId)) {
                executedPlan.set(i, new DynamicRaidTypeManager.SpawnInstruction(entityId, existing.count() + count));
                return;
            }
        }
        executedPlan.add(new DynamicRaidTypeManager.SpawnInstruction(entityId, count));
    }

    /**
     * The definition may be null if the type was removed. formatRaidTitleWithWave receives it as
     * it is.
     */
    private static void updateBossBarTitle(ActiveCustomRaidBar active) {
        DynamicRaidTypeManager.RaidTypeDefinition def = active.raidTypeId != null
                ? DynamicRaidTypeManager.getById(active.raidTypeId) : null;
        String title = DynamicRaidTypeManager.formatRaidTitleWithWave(
                def, active.raidName, active.raidLocationLabel, active.currentWaveIndex, active.totalWaveCount);
        active.bossBar.setName(Component.literal(title));
    }

    /**
     * Handles only raids whose level is this one. For each raid, in this order: the overall time
     * limit, the countdown between waves, the alive count, guidance, boss bar audience, wave
     * advancement, the breach check, and finally the progress and title.
     */
    private static void tickActiveCustomRaidBars(ServerLevel world) {
        if (ACTIVE_CUSTOM_RAID_BARS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<Integer, ActiveCustomRaidBar>> iterator = ACTIVE_CUSTOM_RAID_BARS.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveCustomRaidBar active = iterator.next().getValue();
            if (active.level != world) {
                continue;
            }

                // Measured from the raid start, not the wave start. For example, 600 seconds
                // allows 12000 ticks. A raid that runs out is removed with its mobs and no victory
                // or defeat message.
                long maxDurationTicks = CustomRaidConfig.RAID_BOSS_BAR_MAX_DURATION_SECONDS.get() * 20L;
                if (world.getGameTime() - active.startGameTime > maxDurationTicks) {
                    cleanupRaidEntities(active);
                    closeBossBar(active);
                    iterator.remove();
                    continue;
                }

                // Handle interstitial: countdown to next wave
                if (active.waveState == WaveState.INTERSTITIAL) {
                    // Rounded up, so 21 ticks left shows as 2 seconds.
                    long remainingTicks = active.interWaveUntilTick - world.getGameTime();
                    if (remainingTicks > 0L) {
                        int remainingSeconds = (int) Math.ceil(remainingTicks / 20.0);
                        DynamicRaidTypeManager.RaidTypeDefinition def = active.raidTypeId != null
                                ? DynamicRaidTypeManager.getById(active.raidTypeId) : null;
                        active.bossBar.setName(Component.literal(
                                DynamicRaidTypeManager.formatRaidTitleWithWave(
                                        def, active.raidName, active.raidLocationLabel,
                                        active.currentWaveIndex, active.totalWaveCount)
                                        + " \u2014 Next wave in " + remainingSeconds + "s"));
                        active.bossBar.setProgress(0f);
                        syncBossBarPlayers(active);
                        continue;
                    }

                    // The next wave starts once the countdown reaches zero. If it cannot spawn,
                    // the raid ends silently.
                    if (!beginWave(active, active.currentWaveIndex + 1)) {
                        cleanupRaidEntities(active);
                        closeBossBar(active);
                        iterator.remove();
                    }
                    continue;
                }

                // WaveState.ACTIVE
                int alive = countAliveRaidEntities(world, active);

                // lastGuidanceTick starts at 0, so mobs are guided on the first tick after a raid
                // starts.
                if (world.getGameTime() - active.lastGuidanceTick >= CustomRaidConfig.RAID_GUIDANCE_INTERVAL_TICKS.get()) {
                    guideRaidMobsTowardTownHall(active);
                    active.lastGuidanceTick = world.getGameTime();
                }

                syncBossBarPlayers(active);

                AdvanceDecision advance = shouldAdvanceWave(active, alive);
                if (advance != AdvanceDecision.NONE) {
                    // With three waves, index 2 is the last, and meeting its advance rule counts
                    // as victory.
                    boolean isLastWave = active.currentWaveIndex >= active.totalWaveCount - 1;
                    if (isLastWave) {
                        announceCustomRaidVictory(active);
                        cleanupRaidEntities(active);
                        closeBossBar(active);
                        iterator.remove();
                    } else {
                        startWaveInterstitial(active, alive);
                    }
                    continue;
                }

                // The breach check runs only while raid mobs are alive and no guard or citizen is
                // found near the town hall. Any living raid mob within 16 blocks of the town hall
                // (squared distance below 256) ends the raid as a defeat.
                LivingEntity anyTarget = findPreferredColonyTarget(active);
                if (anyTarget == null && alive > 0) {
                    // Check if any raid mob is close to town hall
                    boolean raidFailed = false;
                    for (UUID uuid : active.entityUuids) {
                        Entity entity = active.level.getEntity(uuid);
                        if (!(entity instanceof Mob mob) || !mob.isAlive()) {
                            continue;
                        }
                        double distToTownHall = mob.distanceToSqr(
                                active.targetPos.getX() + 0.5,
                                active.targetPos.getY(),
                                active.targetPos.getZ() + 0.5);
                        if (distToTownHall < 256.0) {
                            announceCustomRaidDefeat(active);
                            cleanupRaidEntities(active);
                            closeBossBar(active);
                            iterator.remove();
                            raidFailed = true;
                            break;
                        }
                    }
                    if (raidFailed) {
                        continue;
                    }
                }

                // Fraction of the wave still alive. For example, 3 alive out of 8 gives 0.375.
                float progress = Mth.clamp((float) alive / active.waveInitialCount, 0.0f, 1.0f);
                active.bossBar.setProgress(progress);
                updateBossBarTitle(active);
            }
    }

    private enum AdvanceDecision { NONE, ALL_DEFEATED, PERCENT_KILLED, TIMEOUT }

    /**
     * Reads the current wave's settings. If the type or wave is gone, the wave advances only when
     * every mob is dead. Percent uses integer division: 8 spawned and 3 alive means 5 killed, 62
     * percent, which meets a killPercent of 60. The timeout counts from the wave start. In ANY
     * mode, all-defeated is checked first, then percent, then timeout. Unknown modes fall back to
     * all-defeated.
     */
    private static AdvanceDecision shouldAdvanceWave(ActiveCustomRaidBar active, int alive) {
        DynamicRaidTypeManager.RaidTypeDefinition def = active.raidTypeId != null
                ? DynamicRaidTypeManager.getById(active.raidTypeId) : null;
        DynamicRaidTypeManager.RaidWaveDefinition wave = def != null
                ? DynamicRaidTypeManager.getWave(def, active.currentWaveIndex) : null;
        if (wave == null) {
            return alive <= 0 ? AdvanceDecision.ALL_DEFEATED : AdvanceDecision.NONE;
        }

        String mode = DynamicRaidTypeManager.normalizeAdvanceMode(wave);
        boolean allDefeated = alive <= 0;

        boolean percentReached = false;
        if (wave.killPercent > 0 && active.waveInitialCount > 0) {
            int killed = active.waveInitialCount - alive;
            int percent = (killed * 100) / active.waveInitialCount;
            percentReached = percent >= wave.killPercent;
        }

        boolean timedOut = wave.maxDurationSeconds > 0
                && (active.level.getGameTime() - active.waveStartGameTime >= wave.maxDurationSeconds * 20L);

        return switch (mode) {
            case DynamicRaidTypeManager.ADVANCE_PERCENT_KILLED -> percentReached ? AdvanceDecision.PERCENT_KILLED : AdvanceDecision.NONE;
            case DynamicRaidTypeManager.ADVANCE_TIMEOUT -> timedOut ? AdvanceDecision.TIMEOUT : AdvanceDecision.NONE;
            case DynamicRaidTypeManager.ADVANCE_ANY -> allDefeated ? AdvanceDecision.ALL_DEFEATED
                    : percentReached ? AdvanceDecision.PERCENT_KILLED
                    : timedOut ? AdvanceDecision.TIMEOUT : AdvanceDecision.NONE;
            default -> allDefeated ? AdvanceDecision.ALL_DEFEATED : AdvanceDecision.NONE;
        };
    }

    /**
     * Wave end hooks run before mob tracking is cleared, so their messages and commands see this
     * wave's counts. The pause is 5 seconds when the wave definition is missing, and a negative
     * delay becomes 0. For example, 10 seconds ends at the current game time plus 200 ticks.
     */
    private static void startWaveInterstitial(ActiveCustomRaidBar active, int alive) {
        runWaveEndHooks(active, alive);
        clearWaveMobTracking(active, shouldDespawnRemainingOnNextWave(active));

        DynamicRaidTypeManager.RaidTypeDefinition def = active.raidTypeId != null
                ? DynamicRaidTypeManager.getById(active.raidTypeId) : null;
        DynamicRaidTypeManager.RaidWaveDefinition wave = def != null
                ? DynamicRaidTypeManager.getWave(def, active.currentWaveIndex) : null;
        int delaySeconds = wave != null ? Math.max(0, wave.interWaveDelaySeconds) : 5;

        active.waveState = WaveState.INTERSTITIAL;
        active.interWaveUntilTick = active.level.getGameTime() + delaySeconds * 20L;
        active.bossBar.setProgress(0f);
        syncBossBarPlayers(active);
    }

    /**
     * Sends the wave's end message to players within the visibility radius of the town hall, then
     * hands its end commands to RaidCommandExecutor with a wave-scoped context.
     */
    private static void runWaveEndHooks(ActiveCustomRaidBar active, int alive) {
        DynamicRaidTypeManager.RaidTypeDefinition def = active.raidTypeId != null
                ? DynamicRaidTypeManager.getById(active.raidTypeId) : null;
        DynamicRaidTypeManager.RaidWaveDefinition wave = def != null
                ? DynamicRaidTypeManager.getWave(def, active.currentWaveIndex) : null;
        if (wave == null) {
            return;
        }

        RaidCommandExecutor.RaidMessageContext ctx = buildMessageContext(active, alive, true);

        if (wave.endMessage != null && !wave.endMessage.isBlank()) {
            String message = RaidCommandExecutor.substitutePlaceholders(wave.endMessage, ctx);
            Component component = Component.literal(message);
            for (ServerPlayer player : active.level.players()) {
                if (player.blockPosition().distSqr(active.targetPos) <= active.visibilityRadiusSq) {
                    player.sendSystemMessage(component);
                }
            }
        }

        RaidCommandExecutor.runCommands(active.level, active.targetPos, active.visibilityRadiusBlocks, wave.endCommands, ctx);
    }

    /**
     * waveScoped selects this wave's executed plan; otherwise the merged plan of the whole raid is
     * used. The total spawned count is always the raid total.
     */
    private static RaidCommandExecutor.RaidMessageContext buildMessageContext(ActiveCustomRaidBar active, int waveAliveCount, boolean waveScoped) {
        DynamicRaidTypeManager.RaidTypeDefinition def = active.raidTypeId != null
                ? DynamicRaidTypeManager.getById(active.raidTypeId) : null;
        List<DynamicRaidTypeManager.SpawnInstruction> plan = waveScoped ? active.waveExecutedPlan : active.executedPlan;
        return new RaidCommandExecutor.RaidMessageContext(
                def,
                active.raidName,
                active.raidLocationLabel,
                active.colonyRaidLevel,
                active.totalSpawnedCount,
                plan,
                active.currentWaveIndex,
                active.totalWaveCount,
                active.waveInitialCount,
                waveAliveCount
        );
    }

    private static boolean shouldDespawnRemainingOnNextWave(ActiveCustomRaidBar active) {
        DynamicRaidTypeManager.RaidTypeDefinition def = active.raidTypeId != null
                ? DynamicRaidTypeManager.getById(active.raidTypeId) : null;
        DynamicRaidTypeManager.RaidWaveDefinition wave = def != null
                ? DynamicRaidTypeManager.getWave(def, active.currentWaveIndex) : null;
        return wave != null && wave.despawnRemainingOnNextWave;
    }

    /**
     * Either removes the wave's remaining mobs from the world or only stops tracking them, which
     * leaves them alive but out of the raid's counts.
     */
    private static void clearWaveMobTracking(ActiveCustomRaidBar active, boolean despawn) {
        if (despawn) {
            cleanupCurrentWaveMobs(active);
        } else {
            active.entityUuids.clear();
            active.behaviorCycleStartTime.clear();
        }
    }

    private static void cleanupCurrentWaveMobs(ActiveCustomRaidBar active) {
        // Iterates over a copy while clearing the tracking maps.
        for (UUID uuid : new HashSet<>(active.entityUuids)) {
            Entity entity = active.level.getEntity(uuid);
            if (entity != null && entity.isAlive()) {
                entity.discard();
            }
            active.behaviorCycleStartTime.remove(uuid);
        }
        active.entityUuids.clear();
    }

    /**
     * Counts tracked Mobs that are alive. Every other UUID is removed from tracking along with its
     * behavior timer, so later passes only see the survivors.
     */
    private static int countAliveRaidEntities(ServerLevel level, ActiveCustomRaidBar active) {
        int alive = 0;
        Iterator<UUID> iterator = active.entityUuids.iterator();
        while (iterator.hasNext()) {
            UUID uuid = iterator.next();
            Entity entity = level.getEntity(uuid);
            if (entity instanceof Mob mob && mob.isAlive()) {
                alive++;
                continue;
            }
            iterator.remove();
            active.behaviorCycleStartTime.remove(uuid);
        }
        return alive;
    }

    /**
     * Steers each living raid mob toward the nearest guard or citizen if one was found, at speed
     * 1.25. Otherwise it clears the mob's target and sends it to the town hall center at speed
     * 1.15. Only mobs in the active half of their own cycle are steered.
     */
    private static void guideRaidMobsTowardTownHall(ActiveCustomRaidBar active) {
        if (active.targetPos == null) {
            return;
        }

        LivingEntity preferredTarget = findPreferredColonyTarget(active);
        double targetX = preferredTarget != null ? preferredTarget.getX() : active.targetPos.getX() + 0.5;
        double targetY = preferredTarget != null ? preferredTarget.getY() : active.targetPos.getY();
        double targetZ = preferredTarget != null ? preferredTarget.getZ() : active.targetPos.getZ() + 0.5;

        long currentTick = active.level.getGameTime();

        for (UUID uuid : active.entityUuids) {
            Entity entity = active.level.getEntity(uuid);
            if (!(entity instanceof Mob mob) || !mob.isAlive()) {
                continue;
            }

            // Check if behavior injection is needed (100 ticks active, 100 ticks pause)
            boolean shouldInject = active.shouldInjectBehavior(uuid, currentTick);
            
            if (shouldInject) {
                // Inject behavior - aggressive pathfinding toward target
                if (preferredTarget != null) {
                    mob.setTarget(preferredTarget);
                    mob.getNavigation().moveTo(targetX, targetY, targetZ, 1.25D);
                    mob.getLookControl().setLookAt(preferredTarget, 30.0f, 30.0f);
                } else {
                    mob.setTarget(null);
                    mob.getNavigation().moveTo(targetX, targetY, targetZ, 1.15D);
                    mob.getLookControl().setLookAt(targetX, targetY, targetZ, 30.0f, 30.0f);
                }
            }
        }
    }

    /**
     * Searches a box 160 blocks out horizontally and 80 vertically around the town hall, skipping
     * the raid's own mobs. Distances are measured from the town hall center. The nearest guard
     * wins over any citizen, and null means neither was found.
     */
    private static LivingEntity findPreferredColonyTarget(ActiveCustomRaidBar active) {
        AABB searchArea = new AABB(active.targetPos).inflate(160.0D, 80.0D, 160.0D);
        LivingEntity nearestGuard = null;
        double nearestGuardDistance = Double.MAX_VALUE;
        LivingEntity nearestCitizen = null;
        double nearestCitizenDistance = Double.MAX_VALUE;

        for (LivingEntity entity : active.level.getEntitiesOfClass(LivingEntity.class, searchArea, candidate -> candidate.isAlive())) {
            if (active.entityUuids.contains(entity.getUUID())) {
                continue;
            }

            double distance = entity.distanceToSqr(active.targetPos.getX() + 0.5, active.targetPos.getY(), active.targetPos.getZ() + 0.5);
            if (MinecoloniesIntegration.isMineColoniesGuard(entity)) {
                if (distance < nearestGuardDistance) {
                    nearestGuardDistance = distance;
                    nearestGuard = entity;
                }
                continue;
            }

            if (MinecoloniesIntegration.isMineColoniesCitizen(entity) && distance < nearestCitizenDistance) {
                nearestCitizenDistance = distance;
                nearestCitizen = entity;
            }
        }

        if (nearestGuard != null) {
            return nearestGuard;
        }
        return nearestCitizen;
    }

    /**
     * Keeps the boss bar audience in step. Players within the visibility radius of the town hall
     * are added, and players recorded earlier who are no longer in range in this level are removed.
     */
    private static void syncBossBarPlayers(ActiveCustomRaidBar active) {
        Set<UUID> playersInRange = new HashSet<>();
        for (ServerPlayer player : active.level.players()) {
            if (player.blockPosition().distSqr(active.targetPos) <= active.visibilityRadiusSq) {
                playersInRange.add(player.getUUID());
                if (!active.playerUuids.contains(player.getUUID())) {
                    active.bossBar.addPlayer(player);
                }
            }
        }

        // Loops over a copy of the set. A player who has gone offline returns null and has nothing
        // to remove.
        for (UUID old : new HashSet<>(active.playerUuids)) {
            if (!playersInRange.contains(old)) {
                ServerPlayer leaving = active.level.getServer().getPlayerList().getPlayer(old);
                if (leaving != null) {
                    active.bossBar.removePlayer(leaving);
                }
            }
        }

        // The recorded audience is replaced with this pass's in-range set, so the next pass
        // compares against it.
        active.playerUuids.clear();
        active.playerUuids.addAll(playersInRange);
    }

    /**
     * Hides the bar and drops every viewer. Removing the record from the map is left to the
     * caller.
     */
    private static void closeBossBar(ActiveCustomRaidBar active) {
        active.bossBar.setVisible(false);
        active.bossBar.removeAllPlayers();
    }

    /**
     * Discards the raid's living tracked mobs and clears all tracking. Mobs of earlier waves that
     * are no longer tracked stay in the world.
     */
    private static void cleanupRaidEntities(ActiveCustomRaidBar active) {
        for (UUID uuid : new HashSet<>(active.entityUuids)) {
            Entity entity = active.level.getEntity(uuid);
            if (entity != null && entity.isAlive()) {
                entity.discard();
            }
        }
        active.entityUuids.clear();
        active.behaviorCycleStartTime.clear();
    }

    /**
     * The message context uses 0 alive and the whole-raid plan. Commands run only when the
     * definition still exists. The sound plays at the raid spawn center.
     */
    private static void announceCustomRaidVictory(ActiveCustomRaidBar active) {
        DynamicRaidTypeManager.RaidTypeDefinition def = active.raidTypeId != null
                ? DynamicRaidTypeManager.getById(active.raidTypeId) : null;
        String template = def != null ? def.victoryMessage : "{title} has been defeated!";
        RaidCommandExecutor.RaidMessageContext ctx = buildMessageContext(active, 0, false);
        String message = RaidCommandExecutor.substitutePlaceholders(template, ctx);
        Component victoryMessage = Component.literal(message);
        for (ServerPlayer player : active.level.players()) {
            if (player.blockPosition().distSqr(active.targetPos) <= active.visibilityRadiusSq) {
                player.sendSystemMessage(victoryMessage);
            }
        }
        if (def != null) {
            RaidCommandExecutor.runCommands(active.level, active.targetPos, active.visibilityRadiusBlocks, def.victoryCommands, ctx);
        }
        active.level.playSound(null, active.center, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 1.0f, 1.0f);
    }

    /**
     * Alive mobs are counted again, so the defeat context reports how many raiders remained. The
     * sound plays at the town hall.
     */
    private static void announceCustomRaidDefeat(ActiveCustomRaidBar active) {
        DynamicRaidTypeManager.RaidTypeDefinition def = active.raidTypeId != null
                ? DynamicRaidTypeManager.getById(active.raidTypeId) : null;
        String template = def != null ? def.defeatMessage : "{title} has breached your colony!";
        int alive = countAliveRaidEntities(active.level, active);
        RaidCommandExecutor.RaidMessageContext ctx = buildMessageContext(active, alive, false);
        String message = RaidCommandExecutor.substitutePlaceholders(template, ctx);
        Component defeatMessage = Component.literal(message);
        for (ServerPlayer player : active.level.players()) {
            if (player.blockPosition().distSqr(active.targetPos) <= active.visibilityRadiusSq) {
                player.sendSystemMessage(defeatMessage);
            }
        }
        if (def != null) {
            RaidCommandExecutor.runCommands(active.level, active.targetPos, active.visibilityRadiusBlocks, def.defeatCommands, ctx);
        }
        active.level.playSound(null, active.targetPos, SoundEvents.WITHER_DEATH, SoundSource.MASTER, 1.0f, 0.5f);
    }

    /**
     * Picks uniformly from the level's players. Returns null when the level has none.
     */
    private static ServerPlayer getRandomPlayer(ServerLevel world, RandomSource random) {
        List<ServerPlayer> players = world.players();
        if (players.isEmpty()) {
            return null;
        }
        return players.get(random.nextInt(players.size()));
    }

    private static BlockPos findRaidLocationNearPlayer(ServerLevel world, ServerPlayer anchor, RandomSource random) {
        if (anchor == null) {
            return null;
        }

        int radius = CustomRaidConfig.RAID_SPAWN_SEARCH_RADIUS_BLOCKS.get();
        int x = anchor.blockPosition().getX() + random.nextInt(radius * 2 + 1) - radius;
        int z = anchor.blockPosition().getZ() + random.nextInt(radius * 2 + 1) - radius;
        int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
        return new BlockPos(x, y, z);
    }

    /**
     * Picks x and z uniformly within the search radius of the center, then stands on the surface
     * one block above the heightmap. A radius of 32 gives nextInt(65) minus 32, from -32 to 32.
     * The radius must not be negative so the bound stays positive.
     */
    private static BlockPos findRaidLocationNearPosition(ServerLevel world, BlockPos center, RandomSource random) {
        if (center == null) {
            return null;
        }

        int radius = CustomRaidConfig.RAID_SPAWN_SEARCH_RADIUS_BLOCKS.get();
        int x = center.getX() + random.nextInt(radius * 2 + 1) - radius;
        int z = center.getZ() + random.nextInt(radius * 2 + 1) - radius;
        int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
        return new BlockPos(x, y, z);
    }

    /**
     * Walks eight directions from a random start index. In each, it tries 6 to 14 chunks out (96
     * to 224 blocks per axis, so diagonals move on both axes) and returns the first surface point
     * outside the colony. It returns null when every candidate is inside.
     */
    private static BlockPos findRaidSpawnOutsideColony(ServerLevel world, BlockPos townHallPos, RandomSource random) {
        if (townHallPos == null) {
            return null;
        }

        int[][] directions = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
        };

        // The random start spreads raids around the colony. With start 2, the order begins with
        // south, north, then the diagonals.
        int start = random.nextInt(directions.length);
        for (int i = 0; i < directions.length; i++) {
            int[] direction = directions[(start + i) % directions.length];
            for (int chunkDistance = 6; chunkDistance <= 14; chunkDistance++) {
                int x = townHallPos.getX() + direction[0] * chunkDistance * 16;
                int z = townHallPos.getZ() + direction[1] * chunkDistance * 16;
                BlockPos candidate = new BlockPos(x, townHallPos.getY(), z);
                if (MinecoloniesIntegration.isPlayerInsideClosestColony(world, candidate)) {
                    continue;
                }
                int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
                return new BlockPos(x, y, z);
            }
        }

        return null;
    }

    private static String formatRaidBarTitle(String raidName, String locationLabel) {
        if (locationLabel == null || locationLabel.isBlank()) {
            return raidName;
        }
        return raidName + " - " + locationLabel;
    }

    /**
     * Offsets under 8 blocks on an axis count as aligned. Negative z is north and negative x is
     * west. dx 100 with dz -5 gives "East", dx -20 with dz 30 gives "South West", and both offsets
     * small give "Center".
     */
    private static String computeRaidLocationLabel(BlockPos townHallPos, BlockPos raidPos) {
        int dx = raidPos.getX() - townHallPos.getX();
        int dz = raidPos.getZ() - townHallPos.getZ();

        String northSouth;
        if (Math.abs(dz) < 8) {
            northSouth = "";
        } else {
            northSouth = dz < 0 ? "North" : "South";
        }

        String eastWest;
        if (Math.abs(dx) < 8) {
            eastWest = "";
        } else {
            eastWest = dx < 0 ? "West" : "East";
        }

        if (northSouth.isEmpty() && eastWest.isEmpty()) {
            return "Center";
        }
        if (northSouth.isEmpty()) {
            return eastWest;
        }
        if (eastWest.isEmpty()) {
            return northSouth;
        }
        return northSouth + " " + eastWest;
    }

    /**
     * Probes the four axes in 16-block steps, up to 24 steps (384 blocks), and takes the largest
     * distance at which a probe first leaves the colony. If east leaves at step 5 (80) and west at
     * step 3 (48), the result is 80 plus the margin. If no axis leaves the colony, the configured
     * fallback radius is used before adding the margin.
     */
    private static int estimateRaidVisibilityRadius(ServerLevel level, BlockPos townHallPos) {
        int estimatedColonyRadius = 0;
        int step = 16;
        int maxProbeChunks = 24;

        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] direction : directions) {
            for (int chunks = 1; chunks <= maxProbeChunks; chunks++) {
                int x = townHallPos.getX() + direction[0] * chunks * step;
                int z = townHallPos.getZ() + direction[1] * chunks * step;
                BlockPos probe = new BlockPos(x, townHallPos.getY(), z);
                if (!MinecoloniesIntegration.isPlayerInsideClosestColony(level, probe)) {
                    estimatedColonyRadius = Math.max(estimatedColonyRadius, chunks * step);
                    break;
                }
            }
        }

        if (estimatedColonyRadius <= 0) {
            estimatedColonyRadius = CustomRaidConfig.RAID_VISIBILITY_FALLBACK_RADIUS_BLOCKS.get();
        }

        return estimatedColonyRadius + CustomRaidConfig.RAID_VISIBILITY_MARGIN_BLOCKS.get();
    }

    /**
     * Outcome of runRaidFlow. The message goes to the command source on both success and failure.
     */
    private static final class RaidExecutionResult {
        final boolean success;
        final int spawned;
        final String message;

        private RaidExecutionResult(boolean success, int spawned, String message) {
            this.success = success;
            this.spawned = spawned;
            this.message = message;
        }

        static RaidExecutionResult ok(int spawned, String message) {
            return new RaidExecutionResult(true, spawned, message);
        }

        /**
         * A failure always reports zero spawned.
         */
        static RaidExecutionResult fail(String message) {
            return new RaidExecutionResult(false, 0, message);
        }
    }

    /**
     * Number of successful spawns and the UUIDs of those entities, in spawn order.
     */
    private static final class SpawnResult {
        final int spawned;
        final List<UUID> spawnedEntityUuids;

        private SpawnResult(int spawned, List<UUID> spawnedEntityUuids) {
            this.spawned = spawned;
            this.spawnedEntityUuids = spawnedEntityUuids;
        }
    }

    /**
     * ACTIVE means a wave is being fought. INTERSTITIAL means the raid is waiting for
     * interWaveUntilTick before the next wave.
     */
    private enum WaveState {
        ACTIVE,
        INTERSTITIAL
    }

    /**
     * Mutable state of one running raid, owned by ACTIVE_CUSTOM_RAID_BARS and changed only from
     * the tick loop and the wave helpers.
     */
    private static final class ActiveCustomRaidBar {
        int id;
        ServerLevel level;
        BlockPos center;
        BlockPos targetPos;
        String raidName;
        String raidTypeId;
        String raidLocationLabel;
        /**
         * Set to the raid's running total of spawned mobs each time a wave begins.
         */
        int initialCount;
        /**
         * Sum of every wave spawned so far, used in messages.
         */
        int totalSpawnedCount;
        int colonyRaidLevel;
        /**
         * Entity counts merged across all waves, for whole-raid messages.
         */
        List<DynamicRaidTypeManager.SpawnInstruction> executedPlan = new ArrayList<>();
        /**
         * Entity counts of the current wave only, for wave end hooks.
         */
        List<DynamicRaidTypeManager.SpawnInstruction> waveExecutedPlan = new ArrayList<>();
        /**
         * Game time of the raid start, used for the overall time limit.
         */
        long startGameTime;
        /**
         * Game time of the last guidance pass. It starts at 0, so the first pass happens at once.
         */
        long lastGuidanceTick;
        long waveStartGameTime;
        /**
         * Game time at which the pause between waves ends. It is 0 while a wave is active.
         */
        long interWaveUntilTick;
        int visibilityRadiusBlocks;
        double visibilityRadiusSq;
        ServerBossEvent bossBar;
        /**
         * UUIDs of the current wave's mobs only. The set is cleared or replaced whenever a wave
         * ends or begins.
         */
        final Set<UUID> entityUuids = new HashSet<>();
        /**
         * Players who currently see the boss bar, as recorded by syncBossBarPlayers.
         */
        final Set<UUID> playerUuids = new HashSet<>();
        /**
         * Game tick at which each tracked mob's steering cycle began.
         */
        final Map<UUID, Long> behaviorCycleStartTime = new HashMap<>();
      /**
       * Zero-based index of the wave in progress or just finished.
       */
      int currentWaveIndex;
      /**
       * Number of mobs spawned in the current wave, at least 1. It is the divisor for progress and
       * kill percent.
       */
      int waveInitialCount;
      /**
       * Wave count read from the definition when the raid started.
       */
      int totalWaveCount;
        int forcedFirstWaveCount;
        RandomSource raidRandom;
        WaveState waveState = WaveState.ACTIVE;
        
        // Behavior control: active for 100 ticks, paused for 100 ticks
        private static final int BEHAVIOR_INJECT_TICKS = 100;
        private static final int BEHAVIOR_FREE_TICKS = 100;
        private static final int BEHAVIOR_CYCLE_LENGTH = BEHAVIOR_INJECT_TICKS + BEHAVIOR_FREE_TICKS;
        
        /**
         * Records the first call for a mob as the start of its cycle, then reports whether the
         * current tick falls in the active half. With start 1000, tick 1150 is position 150
         * (paused) and tick 1220 is position 20 (active). Calls only happen on guidance passes, so
         * the phase seen depends on that interval.
         */
        boolean shouldInjectBehavior(UUID entityUuid, long currentTick) {
            long startTime = behaviorCycleStartTime.getOrDefault(entityUuid, currentTick);
            if (!behaviorCycleStartTime.containsKey(entityUuid)) {
                behaviorCycleStartTime.put(entityUuid, startTime);
            }
            
            long ticksSinceStart = currentTick - startTime;
            long cyclePosition = ticksSinceStart % BEHAVIOR_CYCLE_LENGTH;
            
            // Active phase: first 100 ticks of each 200-tick cycle
            return cyclePosition < BEHAVIOR_INJECT_TICKS;
        }
    }
}
