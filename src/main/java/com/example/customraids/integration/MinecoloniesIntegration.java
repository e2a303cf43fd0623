package com.example.customraids.integration;

import com.example.customraids.config.CustomRaidConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Everything the mod asks of MineColonies. It is reached only through reflection, as in
 * CustomRaidsMod, so the mod still loads without it: a missing class or method, or an error inside
 * MineColonies, gives the failure value (negative level, null, false, empty list) and a log line.
 * Methods are looked up on the API interfaces, so implementing classes need not be public.
 */
public final class MinecoloniesIntegration {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Suggested for a raid type's minecoloniesRaidType: this mod's "none" and the names
     * IRaiderManager.raiderEvent accepts.
     */
    public static final String[] DEFAULT_MINECOLONIES_RAID_TYPES = {
        "none", "barbarian_raid", "pirate_raid", "drowned_pirate_raid", "egyptian_raid", "amazon_raid", "norsemen_raid"
    };

    private static final String MANAGER = "com.minecolonies.api.colony.IColonyManager";
    private static final String COLONY = "com.minecolonies.api.colony.IColony";
    private static final String RAIDERS = "com.minecolonies.api.colony.managers.interfaces.IRaiderManager";
    private static final String CITIZEN = "com.minecolonies.api.entity.citizen.AbstractEntityCitizen";

    /**
     * Failures already warned about. Guidance asks about every nearby entity each interval, so a
     * repeated failure goes to the debug log only.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private MinecoloniesIntegration() {
    }

    public static List<Integer> getAllColonyIds(ServerLevel level) {
        return reflect("colony ids", List.of(), () -> {
            final List<Integer> ids = new ArrayList<>();
            for (Object colony : (List<?>) method(MANAGER, "getColonies", Level.class).invoke(manager(), level)) {
                ids.add((Integer) method(COLONY, "getID").invoke(colony));
            }
            return ids;
        });
    }

    /** Negative when no colony has this id. */
    public static int getColonyRaidLevelById(ServerLevel level, int colonyId) {
        return reflect("colony raid level", -1, () -> raidLevel(colonyById(level, colonyId)));
    }

    /** Null when no colony has this id. */
    public static BlockPos findColonyCenterById(ServerLevel level, int colonyId) {
        return reflect("colony center", null, () -> center(colonyById(level, colonyId)));
    }

    /** Only the closest colony is asked, as MineColonies' claims do not overlap. */
    public static boolean isPlayerInsideClosestColony(ServerLevel level, BlockPos pos) {
        return reflect("colony area", false, () -> {
            final Object colony = closestColony(level, pos);
            return colony != null
                    && (Boolean) method(COLONY, "isCoordInColony", Level.class, BlockPos.class).invoke(colony, level, pos);
        });
    }

    /** Null when the level has no colony. */
    public static BlockPos findClosestColonyCenter(ServerLevel level, BlockPos pos) {
        return reflect("colony center", null, () -> center(closestColony(level, pos)));
    }

    /** Negative when the level has no colony. */
    public static int getColonyRaidLevel(ServerLevel level, BlockPos pos) {
        return reflect("colony raid level", -1, () -> raidLevel(closestColony(level, pos)));
    }

    /**
     * MineColonies' nightly rule: never below the minimum, always above average + 2, otherwise 1
     * in (average - minimum), so every night when the two are equal (or misordered). A -1 in this
     * mod's config defers to MineColonies' server config, and its defaults 10 and 14 stand in
     * when that cannot be read.
     */
    public static boolean shouldRaidThisNight(int nightsSinceLastCustomRaid, RandomSource random) {
        int minimum = CustomRaidConfig.MINIMUM_NIGHTS_BETWEEN_RAIDS.get();
        int average = CustomRaidConfig.AVERAGE_NIGHTS_BETWEEN_RAIDS.get();
        if (minimum < 0) {
            minimum = serverConfig("minimumNumberOfNightsBetweenRaids", 10);
        }
        if (average < 0) {
            average = serverConfig("averageNumberOfNightsBetweenRaids", 14);
        }
        if (nightsSinceLastCustomRaid < minimum) {
            return false;
        }
        if (nightsSinceLastCustomRaid > average + 2) {
            return true;
        }
        return average <= minimum || random.nextInt(average - minimum) == 0;
    }

    /**
     * Starts the MineColonies raid of that type on the colony of townHallPos. overrideConfig is
     * true because the raid type asks for this raid by name and this mod's schedule already chose
     * the night; allowShips is false so an inland colony is not refused for want of a sea spawn,
     * and the horde comes over land like the custom waves. MineColonies places and sizes the horde
     * itself, so raidCenter and count cannot be passed on and are only logged.
     */
    public static boolean triggerNativeRaid(ServerLevel level, BlockPos townHallPos, BlockPos raidCenter, String raidType, Integer count) {
        return reflect("native raid", false, () -> {
            final Object colony = closestColony(level, townHallPos);
            if (colony == null) {
                LOGGER.warn("No MineColonies colony at {} for a {} raid", townHallPos, raidType);
                return false;
            }
            final Object raiders = method(COLONY, "getRaiderManager").invoke(colony);
            final Object result = method(RAIDERS, "raiderEvent", String.class, boolean.class, boolean.class)
                    .invoke(raiders, raidType, true, false);
            LOGGER.info("MineColonies {} raid at {} (custom wave at {}, count {} not passed on): {}",
                    raidType, townHallPos, raidCenter, count, result);
            return result instanceof Enum<?> e && "SUCCESS".equals(e.name());
        });
    }

    /** A citizen whose job is a guard's; no citizen data or no job means not a guard. */
    public static boolean isMineColoniesGuard(LivingEntity entity) {
        return reflect("citizen job", false, () -> {
            if (!Class.forName(CITIZEN).isInstance(entity)) {
                return false;
            }
            final Object data = method(CITIZEN, "getCitizenData").invoke(entity);
            final Object job = data == null ? null : method("com.minecolonies.api.colony.ICitizenData", "getJob").invoke(data);
            return job != null && (Boolean) method("com.minecolonies.api.colony.jobs.IJob", "isGuard").invoke(job);
        });
    }

    public static boolean isMineColoniesCitizen(LivingEntity entity) {
        return reflect("citizen class", false, () -> Class.forName(CITIZEN).isInstance(entity));
    }

    private static int serverConfig(String name, int fallback) {
        return reflect("server config " + name, fallback, () -> {
            final Object config = method("com.minecolonies.core.MineColonies", "getConfig").invoke(null);
            final Object server = config.getClass().getMethod("getServer").invoke(config);
            final Object value = server.getClass().getField(name).get(server);
            return ((Number) value.getClass().getMethod("get").invoke(value)).intValue();
        });
    }

    private static Object manager() throws ReflectiveOperationException {
        return method(MANAGER, "getInstance").invoke(null);
    }

    private static Object colonyById(ServerLevel level, int colonyId) throws ReflectiveOperationException {
        return method(MANAGER, "getColonyByWorld", int.class, Level.class).invoke(manager(), colonyId, level);
    }

    /** The colony owning pos, else the nearest one in the level; null when it has none. */
    private static Object closestColony(ServerLevel level, BlockPos pos) throws ReflectiveOperationException {
        return method(MANAGER, "getClosestColony", Level.class, BlockPos.class).invoke(manager(), level, pos);
    }

    private static BlockPos center(Object colony) throws ReflectiveOperationException {
        return colony == null ? null : (BlockPos) method(COLONY, "getCenter").invoke(colony);
    }

    private static int raidLevel(Object colony) throws ReflectiveOperationException {
        if (colony == null) {
            return -1;
        }
        final Object raiders = method(COLONY, "getRaiderManager").invoke(colony);
        return (Integer) method(RAIDERS, "getColonyRaidLevel").invoke(raiders);
    }

    private static Method method(String type, String name, Class<?>... params) throws ReflectiveOperationException {
        return Class.forName(type).getMethod(name, params);
    }

    /** Runs a reflective call, turning any failure into the fallback and a log line. */
    private static <T> T reflect(String what, T fallback, Reflective<T> call) {
        try {
            return call.get();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            final Throwable cause = ex instanceof InvocationTargetException ite ? ite.getCause() : ex;
            LOGGER.log(WARNED.add(what) ? org.apache.logging.log4j.Level.WARN : org.apache.logging.log4j.Level.DEBUG,
                    "MineColonies {} unavailable, using {}: {}", what, fallback, cause.toString());
            return fallback;
        }
    }

    @FunctionalInterface
    private interface Reflective<T> {
        T get() throws ReflectiveOperationException;
    }
}
