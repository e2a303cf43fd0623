/*
 * Checks legacy timing second by second by counting raids begun: none at day time 5000, one at
 * once at night, the next only ten seconds later, and after a forced raid another at the very next
 * check.
 */
package com.example.customraids.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.customraids.TestServer;

import org.junit.jupiter.api.Test;

/** Job 12: legacy timing, here with a raid on every eligible check and a 10 second cooldown. */
class LegacyTimingTest {
    static {
        // Written in the class initializer so the file exists before the host field builds its
        // TestServer.
        TestServer.writeCommonConfig("useMinecoloniesRaidTiming = false\nraidChance = 1\nraidCooldownSeconds = 10\n");
    }

    private final TestServer host = new TestServer();

    @Test
    void chanceThenCooldownWhichAForcedRaidClears() {
        host.run("customraids raidtype add night minecraft:zombie 0 5 1 1 none");
        host.level.setDayTime(5000);
        host.seconds(1);
        assertEquals(0, host.raidsBegun());

        host.level.setDayTime(13000);
        host.seconds(1);
        assertEquals(1, host.raidsBegun());
        host.seconds(9);
        assertEquals(1, host.raidsBegun());
        host.seconds(1);
        assertEquals(2, host.raidsBegun());

        host.runAs(host.player, "customraids force night");
        assertEquals(3, host.raidsBegun());
        host.seconds(1);
        assertEquals(4, host.raidsBegun());
    }
}
