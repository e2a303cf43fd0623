/*
 * Drives the raid configuration screen the way a player would, through ScreenDriver: it opens the
 * screen from the mod list or by key, presses buttons and retypes boxes found by their labels,
 * then reads the raid file on disk back after each step. Every edit is expected to be saved as it
 * happens, not only when the screen closes. Each press or retype is followed by one server tick,
 * so any command line the screen sent has already run before the next assertion reads SENT or the
 * host.
 */
package com.example.customraids.client;

import static com.example.customraids.client.ScreenDriver.MC;
import static com.example.customraids.client.ScreenDriver.SENT;
import static com.example.customraids.client.ScreenDriver.openFromModList;
import static com.example.customraids.client.ScreenDriver.press;
import static com.example.customraids.client.ScreenDriver.retype;
import static com.example.customraids.client.ScreenDriver.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.TestServer;
import com.example.customraids.config.DynamicRaidTypeManager.RaidTypeDefinition;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RaidConfigScreenTest {
    @BeforeEach
    void freshFile() throws IOException {
        // Edits go straight to the shared raid file, so each test needs this reset; without it, a
        // raid created or renamed in one test would still be in the file for the next.
        ScreenDriver.reset();
    }

    @Test
    void modListScreenShowsTheFileAndSavesEachEdit() {
        openFromModList();
        final GuiGraphics graphics = new GuiGraphics();
        MC.screen.render(graphics, 0, 0, 0f);
        // The default raid is already selected when the screen opens, so its name is in the header
        // text drawn by render.
        assertTrue(graphics.drawnText().contains("Selected Raid: Zombie Raid"));
        // The label is the state shown before the press, so this turns zombie_raid on. SENT is
        // cleared afterwards so the next check sees only the line sent by Test Raid.
        press("Status: Disabled");
        SENT.clear();
        press("Test Raid");
        assertEquals(List.of("minecoloniescustomraids force zombie_raid"), SENT);
        // The forced command ran on the host at the tick after the press and started exactly one
        // raid.
        assertEquals(1, ScreenDriver.HOST.raidsBegun());

        press("New Raid");
        // A new raid is written to the file at once under a generated id, before any field is
        // edited.
        assertNotNull(saved("custom_raid_2"));
        // Renaming also changes the id: after Close the raid is stored as night_terror and the
        // custom_raid_2 entry is gone, so the old entry is replaced, not copied.
        retype("Raid Name", "Night Terror");
        press("Status: Enabled");
        press("Level +");
        // Close clears the screen and sends a reload line, so the server reads the file as it was
        // just saved.
        press("Close");

        final RaidTypeDefinition raid = saved("night_terror");
        assertEquals("Night Terror", raid.displayName);
        assertFalse(raid.enabled);
        assertEquals(80, raid.minColonyRaidLevel);
        assertNull(saved("custom_raid_2"));
        assertNull(MC.screen);
        assertTrue(SENT.contains("minecoloniescustomraids reload"));
    }

    @Test
    void aClickAboveTheScrolledViewportPressesNothing() {
        openFromModList();
        // Seven notches of 24 px put the status button at y 14, in the panel's top padding: the
        // viewport starts at y 18 on this 640x360 screen.
        for (int notch = 0; notch < 7; notch++) {
            // A negative vertical amount scrolls one notch down; 7 × 24 = 168 px moves the button
            // from y 182 to y 14.
            MC.screen.mouseScrolled(320, 180, 0, -1);
        }
        final Button status = ScreenDriver.widgets(Button.class, "Status: Disabled").get(0);
        assertEquals(14, status.getY());
        // y 16 is inside the button, which starts at 14, but above the viewport top at 18, so the
        // click must be ignored.
        MC.screen.mouseClicked(status.getX() + 1, 16, 0);
        assertFalse(saved("zombie_raid").enabled);
        // y 30 is inside both the button and the viewport, so this click toggles the raid on.
        MC.screen.mouseClicked(status.getX() + 1, 30, 0);
        assertTrue(saved("zombie_raid").enabled);
    }

    @Test
    void keyOpensTheScreenOnlyInAWorld() {
        // Key registration goes through the mod bus; the mod's key is taken to be the first entry
        // of keyMappings.
        TestServer.MOD_BUS.post(new RegisterKeyMappingsEvent(MC.options));
        final KeyMapping key = MC.options.keyMappings[0];
        final LocalPlayer player = MC.player;
        // With no player, as on the title screen, a full press and release followed by a client
        // tick must leave no screen open.
        MC.player = null;
        key.setDown(true);
        key.setDown(false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertNull(MC.screen);

        MC.player = player;
        // With the player back and the key still held at the tick, the same key opens the raid
        // screen.
        key.setDown(true);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertInstanceOf(RaidConfigScreen.class, MC.screen);
    }

    @Test
    void typedNameGivesItsSlugAsIdWithASuffixWhenTaken() {
        openFromModList();
        press("New Raid");
        // The display name is only trimmed. The id is slugged: the spaces, dashes and trailing "!"
        // reduce to zombie_raid, which is taken, so _1 is added and the existing raid keeps its
        // id.
        retype("Raid Name", " Zombie -- Raid! ");
        press("Close");

        assertEquals("Zombie -- Raid!", saved("zombie_raid_1").displayName);
        assertEquals("Zombie Raid", saved("zombie_raid").displayName);
    }

    @Test
    void blankTickFieldKeepsTheSavedTick() {
        openFromModList();
        // Each press moves to the next spawn mode: night only, day only, day and night, then the
        // custom window, whose Start tick box the next line edits.
        press("Spawn: Night only");
        press("Spawn: Day only");
        press("Spawn: Day & night");
        retype("Start tick", "1800");
        assertEquals(1800, saved("zombie_raid").spawnTimeStart);

        // An empty box is not read as 0; the saved start tick stays at 1800.
        retype("Start tick", "");
        assertEquals(1800, saved("zombie_raid").spawnTimeStart);
    }
}
