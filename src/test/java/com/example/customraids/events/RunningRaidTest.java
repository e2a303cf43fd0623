/*
 * Builds raid types in code through DynamicRaidTypeManager, forces them with the customraids
 * command and then advances the test server a second at a time to watch a raid run. The tests
 * cover the boss bar and who sees it, wave progression under each advance mode, messages and end
 * commands, the choice among guards, citizens and the town hall, a breach, another dimension and
 * the overall time limit. Each test gets a fresh TestServer.
 */
package com.example.customraids.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.TestServer;
import com.example.customraids.config.DynamicRaidTypeManager;
import com.example.customraids.config.DynamicRaidTypeManager.RaidTypeDefinition;
import com.example.customraids.config.DynamicRaidTypeManager.RaidWaveDefinition;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 13: a running raid, from wave 1 to its end, one check a second. */
class RunningRaidTest {
    private TestServer host;

    @BeforeEach
    void freshServer() {
        host = new TestServer();
    }

    private static RaidWaveDefinition wave(String entity, int count, String advanceMode, int killPercent, int maxDuration) {
        // Starts from the manager's default wave and overrides only what the tests vary: one entry
        // with equal min and max fixes the count, and the delay between waves is zeroed unless a
        // test sets one.
        final RaidWaveDefinition wave = DynamicRaidTypeManager.createDefaultWave();
        wave.spawnEntries = new ArrayList<>(List.of(DynamicRaidTypeManager.createSpawnEntry(entity, count, count)));
        wave.advanceMode = advanceMode;
        wave.killPercent = killPercent;
        wave.maxDurationSeconds = maxDuration;
        wave.interWaveDelaySeconds = 0;
        return wave;
    }

    private static RaidTypeDefinition raid(String id, RaidWaveDefinition... waves) {
        final RaidTypeDefinition def = new RaidTypeDefinition();
        def.id = id;
        def.minColonyRaidLevel = 0;
        def.waves = new ArrayList<>(List.of(waves));
        // Minimum level 0 lets the test colony take it; tests that edit the returned definition
        // hand it to addOrReplace again before forcing.
        return DynamicRaidTypeManager.addOrReplace(def);
    }

    private List<Mob> raiders() {
        return host.level.getEntitiesOfClass(Mob.class, new AABB(-1000, -100, -1000, 1000, 400, 1000),
                mob -> mob.isAlive() && !(mob instanceof AbstractEntityCitizen));
    }

    private static EntityType<?> type(String path) {
        return BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.withDefaultNamespace(path));
    }

    private ServerBossEvent bar() {
        // The first boss bar the host player sees; iterator().next() throws when there is none, so
        // call it only while a raid runs.
        return host.player.getBossEvents().iterator().next();
    }

    @Test
    void wavesRunUnderABossBarToVictory() {
        final RaidTypeDefinition def = raid("siege", wave("minecraft:zombie", 2, "all_defeated", 0, 0), wave("minecraft:skeleton", 1, "all_defeated", 0, 0));
        // Wave one gets a 3 second break, a placeholder message and an end command that edits
        // siege's own weight, which is read back to prove the command ran.
        def.waves.get(0).interWaveDelaySeconds = 3;
        def.waves.get(0).endMessage = "Wave {wave}/{wave_total} cleared";
        def.waves.get(0).endCommands = List.of("customraids raidtype setweight siege 7");
        def.victoryMessage = "{raid} beaten after {count} mobs";
        DynamicRaidTypeManager.addOrReplace(def);
        // Far starts 500 blocks out, beyond where the bar is shown.
        final ServerPlayer far = host.addPlayer("Far", 500, 500);

        host.runAs(host.player, "customraids force siege");
        final ServerBossEvent bar = bar();
        assertTrue(bar.isVisible());
        // The title is the display name, then the wave as Wave 1 (1/2); the text between the
        // dashes is matched only loosely.
        assertTrue(bar.getName().getString().matches("Siege - [A-Za-z ]+ — Wave 1 \\(1/2\\)"), bar.getName().getString());
        assertTrue(far.getBossEvents().isEmpty());
        far.setPos(10, 64, 10);
        host.seconds(1);
        // Far joins the bar at the next check after moving near the colony, so viewers are
        // recomputed each second.
        assertTrue(far.getBossEvents().contains(bar));

        raiders().get(0).kill();
        far.setPos(500, 64, 500);
        host.seconds(1);
        // One of two zombies dead gives half progress, and Far, moved away again, is dropped.
        assertEquals(0.5f, bar.getProgress());
        assertTrue(far.getBossEvents().isEmpty());
        raiders().forEach(Mob::kill);
        final int before = host.player.getSystemMessages().size();
        host.seconds(1);
        // The check that finds wave one cleared fills {wave} and {wave_total} as 1 and 2 and runs
        // the end command.
        assertEquals("Wave 1/2 cleared", TestServer.messagesSince(host.player, before));
        assertEquals(7, DynamicRaidTypeManager.getById("siege").weight);
        host.seconds(1);
        // One second into the 3 second break the bar counts down, showing 2s with empty progress.
        assertTrue(bar.getName().getString().endsWith("— Next wave in 2s"), bar.getName().getString());
        assertEquals(0f, bar.getProgress());

        host.seconds(2);
        assertTrue(bar.getName().getString().endsWith("— Wave 2 (2/2)"));
        assertSame(type("skeleton"), raiders().get(0).getType());
        raiders().forEach(Mob::kill);
        host.seconds(1);
        // {count} is 3, the mobs of both waves (2 + 1), and {raid} is the display name Siege.
        assertTrue(TestServer.messagesSince(host.player, before).endsWith("Siege beaten after 3 mobs"));
        assertFalse(bar.isVisible());
        assertTrue(host.player.getBossEvents().isEmpty());
        // Victory hides the bar, takes it from the player and plays the challenge-complete sound
        // once.
        assertEquals(List.of(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE), host.level.getPlayedSounds());
    }

    @Test
    void aRaidForcedInAnotherDimensionRunsThere() {
        final ServerLevel nether = host.server.addLevel();
        // Colony 2 sits in a second level; the raid, its mobs and its bar stay with Alex there.
        ColonyManager.INSTANCE.addColony(new Colony(2, nether, new BlockPos(0, 64, 0), 64)).getRaiderManager().setColonyRaidLevel(100);
        final ServerPlayer alex = new ServerPlayer(nether, "Alex");
        nether.addNewPlayer(alex);
        raid("deep", wave("minecraft:zombie", 1, "all_defeated", 0, 0));
        host.runAs(alex, "customraids force deep");
        final ServerBossEvent bar = alex.getBossEvents().iterator().next();

        nether.getEntitiesOfClass(Mob.class, new AABB(-1000, -100, -1000, 1000, 400, 1000), Mob::isAlive).forEach(Mob::kill);
        // Only nether mobs died, yet one check ends the raid, so the checks reach raids outside
        // the overworld.
        host.seconds(1);
        assertFalse(bar.isVisible());
        assertTrue(alex.getSystemMessages().get(alex.getSystemMessages().size() - 1).getString().endsWith(" has been defeated!"));
    }

    @Test
    void mobsGoForAGuardThenACitizenThenTheTownHall() {
        raid("hunt", wave("minecraft:zombie", 1, "all_defeated", 0, 0));
        host.runAs(host.player, "customraids force hunt");
        final Mob mob = raiders().get(0);
        host.seconds(2);
        assertNull(mob.getTarget());
        // With no citizen about, the mob has no target, paths to the town hall block and looks at
        // its center.
        assertEquals(new BlockPos(0, 64, 0), mob.getNavigation().getTargetPos());
        assertEquals(List.of(0.5, 64.0, 0.5),
                List.of(mob.getLookControl().getWantedX(), mob.getLookControl().getWantedY(), mob.getLookControl().getWantedZ()));

        final AbstractEntityCitizen citizen = citizen(false, 20);
        final AbstractEntityCitizen guard = citizen(true, 60);
        // A plain citizen at x 20 and a guard farther out at x 60: the guard is still chosen.
        host.seconds(2);
        assertSame(guard, mob.getTarget());
        assertEquals(60.0, mob.getLookControl().getWantedX());
        guard.kill();
        host.seconds(2);
        // With the guard dead the citizen is next, and the mob paths to its block.
        assertSame(citizen, mob.getTarget());
        assertEquals(new BlockPos(20, 64, 0), mob.getNavigation().getTargetPos());
    }

    private AbstractEntityCitizen citizen(boolean guard, int x) {
        final AbstractEntityCitizen citizen = new EntityType<>(AbstractEntityCitizen::new).create(host.level);
        // The lambdas stand for citizen data and its job, whose isGuard gives the flag.
        citizen.setCitizenData(() -> () -> guard);
        citizen.setPos(x, 64, 0);
        host.level.addFreshEntity(citizen);
        return citizen;
    }

    @Test
    void advanceModesAndStragglers() {
        final RaidTypeDefinition def = raid("modes",
                wave("minecraft:zombie", 4, "percent_killed", 50, 0),
                wave("minecraft:husk", 2, "timeout", 0, 3),
                wave("minecraft:spider", 2, "any", 50, 0));
        def.waves.get(0).despawnRemainingOnNextWave = true;
        DynamicRaidTypeManager.addOrReplace(def);
        host.runAs(host.player, "customraids force modes");

        raiders().get(0).kill();
        host.seconds(1);
        // One of four dead is 25%, below the 50% mark, so wave one goes on.
        assertEquals(3, raiders().size());
        raiders().get(0).kill();
        host.seconds(2);
        assertEquals(2, raiders().size());
        // Two of four dead reaches 50%: the husks spawn and the two surviving zombies are
        // despawned.
        assertTrue(raiders().stream().allMatch(mob -> mob.getType() == type("husk")));

        host.seconds(2);
        assertTrue(bar().getName().getString().contains("(2/3)"));
        host.seconds(2);
        // The husks of the timed-out wave stay in the world beside the spiders.
        assertEquals(4, raiders().size());
        assertTrue(bar().getName().getString().contains("(3/3)"));
        raiders().stream().filter(mob -> mob.getType() != type("husk")).findFirst().orElseThrow().kill();
        // One of two spiders dead meets 50% under any, and as the last wave that ends the raid.
        host.seconds(1);
        assertTrue(host.player.getBossEvents().isEmpty());
        assertEquals(2, raiders().size());
    }

    @Test
    void aMobAtTheUndefendedTownHallIsADefeat() {
        raid("breach", wave("minecraft:zombie", 2, "all_defeated", 0, 0));
        host.runAs(host.player, "customraids force breach");
        final int before = host.player.getSystemMessages().size();
        // A raider at 8,64,8, beside the town hall at the origin with no guard about.
        raiders().get(0).setPos(8, 64, 8);
        host.seconds(1);
        // The next check is a defeat: the breach message, the wither death sound and every raider
        // removed.
        assertTrue(TestServer.messagesSince(host.player, before).startsWith("Breach - "));
        assertTrue(TestServer.messagesSince(host.player, before).endsWith(" has breached your colony!"));
        assertEquals(List.of(SoundEvents.WITHER_DEATH), host.level.getPlayedSounds());
        assertEquals(0, raiders().size());
    }

    @Test
    void theOverallTimeLimitEndsTheRaidQuietly() {
        raid("long", wave("minecraft:zombie", 2, "all_defeated", 0, 0));
        host.runAs(host.player, "customraids force long");
        final int before = host.player.getSystemMessages().size();
        final ServerBossEvent bar = bar();
        // 1200 seconds pass with the raid still running; one more check ends it, removing raiders
        // and sending no message.
        host.seconds(1200);
        assertTrue(bar.isVisible());
        host.seconds(1);
        assertFalse(bar.isVisible());
        assertEquals(0, raiders().size());
        assertEquals("", TestServer.messagesSince(host.player, before));
    }
}
