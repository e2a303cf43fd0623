package com.example.customraids.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.customraids.TestServer;
import com.example.customraids.config.DynamicRaidTypeManager;
import com.example.customraids.config.DynamicRaidTypeManager.RaidTypeDefinition;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 11 and 14: scheduled raids on MineColonies timing, with every night a raid night. */
class ScheduledRaidTest {
    static {
        TestServer.writeCommonConfig("minimumNightsBetweenRaids = 0\naverageNightsBetweenRaids = 0\n");
    }

    private final TestServer host = new TestServer();

    /** One check a second, sampling the clock 20 ticks after it was set. */
    private void checkAt(long dayTime) {
        host.level.setDayTime(dayTime - 20);
        host.seconds(1);
    }

    @Test
    void eachWindowFiresAtMostOnceADayAndStartsTheNativeRaid() {
        host.run("customraids raidtype add night minecraft:zombie 0 5 1 1 norsemen_raid");
        host.run("customraids raidtype add noon minecraft:husk 0 5 1 1 none");
        host.run("customraids raidtype add dawn minecraft:spider 0 5 1 1 none");
        final RaidTypeDefinition noon = DynamicRaidTypeManager.getById("noon");
        noon.spawnTimeMode = "day_only";
        DynamicRaidTypeManager.addOrReplace(noon);
        final RaidTypeDefinition dawn = DynamicRaidTypeManager.getById("dawn");
        dawn.spawnTimeMode = "custom";
        dawn.spawnTimeStart = 1800;
        dawn.spawnTimeEnd = 2500;
        DynamicRaidTypeManager.addOrReplace(dawn);

        checkAt(1800);
        assertEquals(1, host.raidsBegun());
        checkAt(1820);
        checkAt(6000);
        assertEquals(2, host.raidsBegun());
        // A frozen clock, then a clock set back within the day.
        checkAt(6000);
        checkAt(6020);
        checkAt(5000);
        checkAt(6040);
        assertEquals(2, host.raidsBegun());

        checkAt(13005);
        assertEquals(3, host.raidsBegun());
        assertEquals(List.of("norsemen_raid"), host.colony.getRaiderManager().getStartedRaids());
        checkAt(12900);
        checkAt(13020);
        assertEquals(3, host.raidsBegun());

        // A jump across days counts once for the new day.
        checkAt(2 * 24000 + 14000);
        checkAt(2 * 24000 + 14020);
        assertEquals(4, host.raidsBegun());
        assertEquals(List.of("norsemen_raid", "norsemen_raid"), host.colony.getRaiderManager().getStartedRaids());

        host.runAs(host.player, "customraids force night");
        assertEquals(5, host.raidsBegun());
        assertEquals(2, host.colony.getRaiderManager().getStartedRaids().size());

        // Two days of a clock running normally: each day change is a step forward, not a jump,
        // so every window fires at its own time each day and nightfall starts the native raid.
        host.seconds(2 * 1200);
        assertEquals(11, host.raidsBegun());
        assertEquals(4, host.colony.getRaiderManager().getStartedRaids().size());
    }
}
