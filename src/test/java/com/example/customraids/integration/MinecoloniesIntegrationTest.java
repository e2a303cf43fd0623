/*
 * Calls MinecoloniesIntegration's static helpers directly on a level from a new MinecraftServer
 * holding colony 1 at 0,64,0 with raid level 4, and checks what they return. The nightly raid rule
 * is fed a night count and a RandomSource from die(), which fails the test if the rule asks for a
 * different number of faces; bindNights rewrites and reloads this mod's config between cases.
 * Other tests cover guard and citizen detection, the failure values for a missing colony or an
 * empty level, and starting a native raid.
 */
package com.example.customraids.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.config.CustomRaidConfig;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.MineColonies;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinecoloniesIntegrationTest {
    /** Fails if the rule rolls at all. */
    private static final RandomSource NO_ROLL = die(0, 0);

    /**
     * Static so JUnit makes one temporary folder for the whole class; it becomes the FML game
     * directory, so CONFIGDIR and the written TOML live inside it.
     */
    @TempDir
    static Path gameDir;
    static ServerLevel level;
    static Colony colony;

    @BeforeAll
    static void setUp() {
        FMLPaths.loadAbsolutePaths(gameDir);
        level = new MinecraftServer().overworld();
        colony = ColonyManager.INSTANCE.addColony(new Colony(1, level, new BlockPos(0, 64, 0), 50));
        colony.getRaiderManager().setColonyRaidLevel(4);
    }

    @Test
    void nightlyRuleUsesThisModsMinimumAndAverage() throws IOException {
        bindNights(3, 5);
        assertFalse(MinecoloniesIntegration.shouldRaidThisNight(2, NO_ROLL));
        // With minimum 3 and average 5, 2 nights is false and 8 true, both without a roll.
        assertTrue(MinecoloniesIntegration.shouldRaidThisNight(8, NO_ROLL));
        // Between the two: 1 in (5 - 3).
        assertTrue(MinecoloniesIntegration.shouldRaidThisNight(4, die(2, 0)));
        // 7 nights still rolls the 2-faced die, and only face 0 gives a raid.
        assertFalse(MinecoloniesIntegration.shouldRaidThisNight(7, die(2, 1)));

        bindNights(4, 4);
        // Equal minimum and average leave no span to roll over, so 4 nights raids outright.
        assertTrue(MinecoloniesIntegration.shouldRaidThisNight(4, NO_ROLL));
    }

    @Test
    void minusOneDefersToMineColoniesServerConfig() throws IOException {
        MineColonies.getConfig().getServer().minimumNumberOfNightsBetweenRaids.set(6);
        MineColonies.getConfig().getServer().averageNumberOfNightsBetweenRaids.set(6);
        bindNights(-1, -1);

        // With both at -1 MineColonies' own 6 and 6 apply: 5 nights is false and 6 true, neither
        // rolling.
        assertFalse(MinecoloniesIntegration.shouldRaidThisNight(5, NO_ROLL));
        assertTrue(MinecoloniesIntegration.shouldRaidThisNight(6, NO_ROLL));
    }

    @Test
    void onlyACitizenWithAGuardJobIsAGuard() {
        final EntityType<AbstractEntityCitizen> citizenType = new EntityType<>(AbstractEntityCitizen::new);
        final AbstractEntityCitizen guard = citizenType.create(level);
        guard.setCitizenData(() -> () -> true);
        final AbstractEntityCitizen builder = citizenType.create(level);
        builder.setCitizenData(() -> () -> false);
        final AbstractEntityCitizen jobless = citizenType.create(level);
        jobless.setCitizenData(() -> null);
        final AbstractEntityCitizen unloaded = citizenType.create(level);
        final Mob zombie = new EntityType<>(Mob::new).create(level);

        // Only data whose job reports isGuard true makes a guard; a false job, no job, never-set
        // data and a zombie all fail.
        assertTrue(MinecoloniesIntegration.isMineColoniesGuard(guard));
        for (Mob notGuard : List.of(builder, jobless, unloaded, zombie)) {
            assertFalse(MinecoloniesIntegration.isMineColoniesGuard(notGuard));
            // All three citizens still count as citizens whatever their data; the zombie does not.
            assertEquals(notGuard != zombie, MinecoloniesIntegration.isMineColoniesCitizen(notGuard));
        }
    }

    @Test
    void missingColonyGivesTheFailureValues() {
        assertEquals(4, MinecoloniesIntegration.getColonyRaidLevelById(level, 1));
        // An unknown id gives -1 for the level and null for the center.
        assertEquals(-1, MinecoloniesIntegration.getColonyRaidLevelById(level, 99));
        assertNull(MinecoloniesIntegration.findColonyCenterById(level, 99));
        assertTrue(MinecoloniesIntegration.isPlayerInsideClosestColony(level, new BlockPos(30, 64, 30)));
        assertFalse(MinecoloniesIntegration.isPlayerInsideClosestColony(level, new BlockPos(60, 64, 0)));

        final ServerLevel empty = new MinecraftServer().overworld();
        final BlockPos pos = new BlockPos(0, 64, 0);
        // A level with no colonies gives the failure values, and the native raid start returns
        // false rather than throwing.
        assertEquals(List.of(), MinecoloniesIntegration.getAllColonyIds(empty));
        assertEquals(-1, MinecoloniesIntegration.getColonyRaidLevel(empty, pos));
        assertNull(MinecoloniesIntegration.findClosestColonyCenter(empty, pos));
        assertFalse(MinecoloniesIntegration.isPlayerInsideClosestColony(empty, pos));
        assertFalse(MinecoloniesIntegration.triggerNativeRaid(empty, pos, pos, "norsemen_raid", null));
    }

    @Test
    void nativeRaidStartsOnTheColonysRaiderManager() {
        // Started from colony 1's center with a separate position 160 blocks east; the raid is
        // recorded by type on that colony's raider manager.
        assertTrue(MinecoloniesIntegration.triggerNativeRaid(level, colony.getCenter(), new BlockPos(160, 65, 0), "norsemen_raid", 5));
        assertEquals(List.of("norsemen_raid"), colony.getRaiderManager().getStartedRaids());
    }

    private static void bindNights(int minimum, int average) throws IOException {
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("mccustomraids-common.toml"), "[\"Custom Raid Settings\"]\n"
                + "minimumNightsBetweenRaids = " + minimum + "\naverageNightsBetweenRaids = " + average + "\n");
        // The directory is made first since the temp folder starts empty; registering the spec
        // again through a new ModContainer loads the written values.
        new ModContainer("mccustomraids").registerConfig(ModConfig.Type.COMMON, CustomRaidConfig.COMMON_SPEC);
    }

    /** A die that must have the given number of faces and always shows the given face. */
    private static RandomSource die(int faces, int face) {
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                // Any other bound fails the test, so die(0, 0) fails on every real roll.
                assertEquals(faces, bound, "faces of the nightly die");
                return face;
            }

            @Override
            public double nextDouble() {
                throw new AssertionError("not rolled by the nightly rule");
            }
        };
    }
}
