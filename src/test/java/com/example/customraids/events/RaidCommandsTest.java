/*
 * Sends admin command lines through the test server's Brigadier dispatcher and checks the reply
 * text, the tab completions, the saved raid type file and the mobs that forced raids spawn. Each
 * test builds a new TestServer, deletes the raid file and reloads, so it starts from the built-in
 * zombie_raid type alone, which is disabled. Edits are checked after
 * DynamicRaidTypeManager.reload() reads the file back, so they show what was saved rather than
 * only what is in memory.
 */
package com.example.customraids.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.TestServer;
import com.example.customraids.config.DynamicRaidTypeManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 5 to 10: the admin commands, run through the server's dispatcher. */
class RaidCommandsTest {
    private TestServer host;

    @BeforeEach
    void freshServerAndFile() throws IOException {
        host = new TestServer();
        Files.deleteIfExists(raidFile());
        host.run("customraids reload");
    }

    private static Path raidFile() {
        // The file that the raidtype commands write and that reload reads.
        return FMLPaths.CONFIGDIR.get().resolve("mccustomraids-raids.json");
    }

    private List<Mob> mobs() {
        // Living mobs in a fixed box 2000 blocks wide around the origin, enough to hold the colony
        // and its raiders.
        return host.level.getEntitiesOfClass(Mob.class, new AABB(-1000, -100, -1000, 1000, 400, 1000), Mob::isAlive);
    }

    private List<String> suggest(String line) {
        final CommandDispatcher<CommandSourceStack> dispatcher = host.server.getCommands().getDispatcher();
        // Parses the partial line as the host player, waits on the completion future and keeps
        // only the suggested texts.
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line, host.player.createCommandSourceStack()))
                .join().getList().stream().map(Suggestion::getText).toList();
    }

    @Test
    void aCommandLineReachesTheModUnderBothRootsAndNeedsPermissionTwo() {
        assertTrue(host.run("/customraids raidtype list").contains("- zombie_raid name=\"Zombie Raid\" composition=zombie 2-4 enabled=false"));
        assertTrue(host.run("minecoloniescustomraids raidtype list").startsWith("Configured raid types: 1"));
        final String refused = TestServer.messagesSince(host.player, 0);
        // At permission 1 the player gets only Unknown command, one line more than the snapshot
        // taken just before.
        host.server.getCommands().performPrefixedCommand(host.player.createCommandSourceStack().withPermission(1), "customraids reload");
        assertEquals(refused + "Unknown command", TestServer.messagesSince(host.player, 0));
    }

    @Test
    void reloadRereadsTheFile() throws IOException {
        // The file gives an id with a space and capitals and only an entity; after reload it lists
        // as frost_giants, with the raw id as its name and a count of 1-2.
        Files.writeString(raidFile(), "{\"raidTypes\":[{\"id\":\"Frost Giants\",\"entityId\":\"minecraft:stray\"}]}");
        // Writing the file changes nothing until reload runs.
        assertTrue(host.run("customraids raidtype list").contains("zombie_raid"));
        assertEquals("Custom raid types reloaded.", host.run("customraids reload"));
        assertTrue(host.run("customraids raidtype list").contains("- frost_giants name=\"Frost Giants\" composition=stray 1-2"));
    }

    @Test
    void colonyInfoAndColonyIdSuggestions() {
        assertEquals("§6=== Colony Info (ID: 1) ===\n§eRaid Level: §a100", host.run("customraids colonyinfo 1"));
        assertEquals("Could not find colony with ID: 99", host.run("customraids colonyinfo 99"));
        // Brigadier's bound on the id argument rejects 0 with its own message.
        assertEquals("Integer must not be less than 1, found 0", host.run("customraids colonyinfo 0"));
        assertEquals(List.of("1"), suggest("customraids colonyinfo "));
        assertEquals(List.of("zombie_raid"), suggest("customraids raidtype enable z"));
        assertTrue(suggest("customraids raidtype add x minecraft:hu").contains("minecraft:husk"));
        // setmcraid offers none besides the native raid names, filtered by the typed n.
        assertTrue(suggest("customraids raidtype setmcraid zombie_raid n").containsAll(List.of("none", "norsemen_raid")));
    }

    @Test
    void raidTypeEditsAreSavedToTheFile() throws IOException {
        // The two numbers before none become the 1-2 count.
        assertEquals("Added raid type: frost", host.run("customraids raidtype add frost minecraft:zombie 0 5 1 2 none"));
        // An id missing from the entity registry is refused.
        assertEquals("Invalid entity id: minecraft:dragonfly", host.run("customraids raidtype add bugs minecraft:dragonfly 0 5 1 2 none"));
        host.run("customraids raidtype enable frost false");
        host.run("customraids raidtype setlevel frost 40");
        host.run("customraids raidtype setweight frost 9");
        host.run("customraids raidtype setmcraid frost Pirate_Raid");
        DynamicRaidTypeManager.reload();
        assertTrue(host.run("customraids raidtype list").contains(
                "- frost name=\"frost\" composition=zombie 1-2 enabled=false minLevel=40 weight=9 totalCount=1-2 mcRaid=pirate_raid"));
        assertEquals("Removed raid type: frost", host.run("customraids raidtype remove frost"));
        // A second remove reports not found instead of passing silently.
        assertEquals("Raid type not found: frost", host.run("customraids raidtype remove frost"));
        assertFalse(Files.readString(raidFile()).contains("frost"));
    }

    @Test
    void spawnEntryEditsChangeWaveOneAndTheFile() throws IOException {
        host.run("customraids raidtype add frost minecraft:zombie 0 5 1 2 none");
        // addentry appends a second spawn entry to wave one, listed after the first.
        assertEquals("Added entry to frost: minecraft:skeleton 2-3", host.run("customraids raidtype addentry frost minecraft:skeleton 2 3"));
        assertTrue(host.run("customraids raidtype list").contains("composition=zombie 1-2, skeleton 2-3"));
        // Entry 1 becomes husk with a min of 4 above a max of 1, which lists as plain husk 4.
        host.run("customraids raidtype setentry frost 1 minecraft:husk 4 1");
        // setentity and setcount rewrite entry 0 only; husk keeps its own count.
        host.run("customraids raidtype setentity frost minecraft:spider");
        host.run("customraids raidtype setcount frost 3 5");
        DynamicRaidTypeManager.reload();
        assertTrue(host.run("customraids raidtype list").contains("composition=spider 3-5, husk 4 enabled=true"));
        assertEquals("Entry index out of range: 2", host.run("customraids raidtype removeentry frost 2"));
        assertEquals("Removed entry 0 from frost: minecraft:spider", host.run("customraids raidtype removeentry frost 0"));
        // With spider gone, husk is the only entry and removing it is refused; the file keeps
        // husk.
        assertEquals("Cannot remove the last spawn entry from frost", host.run("customraids raidtype removeentry frost 0"));
        assertTrue(Files.readString(raidFile()).contains("\"minecraft:husk\""));
        assertFalse(Files.readString(raidFile()).contains("spider"));
    }

    @Test
    void forceAnchorsOnThePlayerInsideTheColony() {
        // A 2-2 count fixes the spawn at exactly two.
        host.run("customraids raidtype add frost minecraft:zombie 0 5 2 2 none");
        // A raid without a named type is picked among those allowed now, and frost is night only.
        host.level.setDayTime(13000);
        // zombie_raid is disabled, so frost is the only type that can be picked.
        final String started = host.runAs(host.player, "customraids force");
        assertTrue(started.contains("A frost has begun near your colony!"), started);
        assertTrue(started.contains("Custom raid type=frost name=\"frost\" composition=zombie x2 targetColony=nearest colonyLevel=100 spawned=2"));
        assertEquals(2, mobs().size());
        // Raiders spawn outside the colony border and are made persistent so they do not despawn
        // naturally.
        for (Mob mob : mobs()) {
            assertFalse(host.colony.isCoordInColony(host.level, mob.blockPosition()));
            assertTrue(mob.isPersistenceRequired());
        }

        final ServerPlayer outside = host.addPlayer("Alex", 500, 500);
        // Force anchors on the running player, so a player outside every colony is refused.
        assertEquals("Player is not inside a MineColonies colony area.", host.runAs(outside, "customraids force frost"));
        assertEquals("Raid type not found: ghosts", host.runAs(host.player, "customraids force ghosts 3"));
        // Raising frost's minimum above the colony's level 100 makes even a named force fail.
        host.run("customraids raidtype setlevel frost 200");
        assertEquals("Raid type requires colony raid level 200, current=100", host.runAs(host.player, "customraids force frost"));
    }

    @Test
    void forceColonyTargetsThatColonyWithAForcedCount() {
        // The only type, zombie_raid, is still disabled here.
        assertTrue(host.run("customraids forcecolony 1").startsWith("No eligible raid type for colony raid level 100"));
        host.run("customraids raidtype enable zombie_raid true");
        // The count 7 overrides the type's own 2-4.
        assertTrue(host.run("customraids forcecolony 1 zombie_raid 7").contains("targetColony=1 colonyLevel=100 spawned=7"));
        host.level.setDayTime(13000);
        // With no type named one is picked, so the clock is set to night first; 3 is the count.
        assertTrue(host.run("customraids forcecolony 1 3").contains("composition=zombie x3"));
        assertEquals("Could not resolve MineColonies colony by id: 99", host.run("customraids forcecolony 99"));
        // Seven plus three; the failed id 99 spawned none.
        assertEquals(10, mobs().size());
    }
}
