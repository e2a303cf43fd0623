/*
 * Tests the wave editor reached from the raid screen's Edit Waves button, whose label carries the
 * raid's wave count (1 for the default raid). Each test resets the file, opens the mod-list screen
 * and enters the wave screen, edits through labelled widgets, and reads zombie_raid's waves back
 * from disk with savedWaves. The checks cover wave and mob entry edits being saved as they happen,
 * each wave keeping its own name and delay, clicks above the scrolled viewport being ignored, and
 * blank or oversized numbers leaving the saved value.
 */
package com.example.customraids.client;

import static com.example.customraids.client.ScreenDriver.MC;
import static com.example.customraids.client.ScreenDriver.openFromModList;
import static com.example.customraids.client.ScreenDriver.press;
import static com.example.customraids.client.ScreenDriver.pressEnter;
import static com.example.customraids.client.ScreenDriver.retype;
import static com.example.customraids.client.ScreenDriver.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.example.customraids.config.DynamicRaidTypeManager.RaidSpawnEntry;
import com.example.customraids.config.DynamicRaidTypeManager.RaidWaveDefinition;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WaveConfigScreenTest {
    @BeforeEach
    void openWaves() throws IOException {
        ScreenDriver.reset();
        openFromModList();
        // The label includes the current count of waves, so it must match the default raid's
        // single wave.
        press("Edit Waves... (1)");
    }

    private static List<RaidWaveDefinition> savedWaves() {
        return saved("zombie_raid").waves;
    }

    @Test
    void waveAndSpawnEntryEditsAreSaved() {
        assertInstanceOf(WaveConfigScreen.class, MC.screen);
        // Adding a wave saves it at once and selects it: the edits that follow land on index 1.
        press("Add Wave");
        assertEquals(2, savedWaves().size());

        retype("Mob 1 id", "husk");
        // Enter commits the id; a bare name is given the minecraft: namespace.
        pressEnter();
        assertEquals("minecraft:husk", savedWaves().get(1).spawnEntries.get(0).entityId);
        retype("Mob 1 id", "minecraft:dragonfly");
        // An id that names no known entity does not replace the saved husk.
        pressEnter();
        assertEquals("minecraft:husk", savedWaves().get(1).spawnEntries.get(0).entityId);

        // The new wave's entry starts at the default 1-2, so one press raises the maximum from 2
        // to 3.
        press("Max +");
        assertEquals(3, savedWaves().get(1).spawnEntries.get(0).maxCount);
        press("Add Mob");
        assertEquals(2, savedWaves().get(1).spawnEntries.size());
        // The first Remove button belongs to the husk entry, so the creeper added by Add Mob is
        // what remains.
        press("Remove");
        final List<RaidSpawnEntry> entries = savedWaves().get(1).spawnEntries;
        assertEquals(1, entries.size());
        assertEquals("minecraft:creeper", entries.get(0).entityId);

        press("Back");
        assertInstanceOf(RaidConfigScreen.class, MC.screen);
    }

    @Test
    void eachWaveKeepsItsOwnFieldsAcrossAddRemoveAndNavigation() {
        retype("Wave Name", "Alpha");
        retype("Delay sec", "9");
        // A new wave does not copy the current one: it starts with a blank name and a 5 second
        // delay.
        press("Add Wave");
        assertEquals("", savedWaves().get(1).displayName);
        assertEquals(5, savedWaves().get(1).interWaveDelaySeconds);

        retype("Wave Name", "Beta");
        press("Add Wave");
        retype("Wave Name", "Gamma");
        // Removing Gamma selects Beta, so the delay of 7 goes to Beta, and the next wave added
        // after it, Delta, keeps the default 5.
        press("Remove Wave");
        retype("Delay sec", "7");
        press("Add Wave");
        retype("Wave Name", "Delta");
        // Moving back a wave must not write one wave's fields into another; the saved order and
        // values stay as they were edited.
        press("< Wave");
        assertEquals(List.of("Alpha", "Beta", "Delta"), savedWaves().stream().map(wave -> wave.displayName).toList());
        assertEquals(List.of(9, 7, 5), savedWaves().stream().map(wave -> wave.interWaveDelaySeconds).toList());
    }

    @Test
    void aClickAboveTheScrolledViewportFocusesNothing() {
        // Six notches of 24 px put the name box at y 6, above the viewport's top at y 18.
        for (int notch = 0; notch < 6; notch++) {
            // 6 × 24 = 144 px moves the box from y 150 to y 6.
            MC.screen.mouseScrolled(320, 180, 0, -1);
        }
        final EditBox name = ScreenDriver.widgets(EditBox.class, "Wave Name").get(0);
        assertEquals(6, name.getY());
        // y 10 is inside the box but above the viewport, so focus must not move to it.
        MC.screen.mouseClicked(name.getX() + 1, 10, 0);
        assertFalse(name.isFocused());
    }

    @Test
    void blankNumberFieldKeepsTheSavedNumber() {
        // The typed 9999 is not stored as typed; the saved delay reads 600.
        retype("Delay sec", "9999");
        assertEquals(600, savedWaves().get(0).interWaveDelaySeconds);

        retype("Delay sec", "");
        assertEquals(600, savedWaves().get(0).interWaveDelaySeconds);
    }
}
