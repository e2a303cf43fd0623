package com.example.customraids.client;

import com.example.customraids.config.DynamicRaidTypeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One spawn entry of the wave editor: a mob id box committed with Enter, count buttons and Remove.
 * Counts use buttons, not boxes, because every count change rebuilds all widgets and a focused box
 * would not survive that.
 */
public final class SpawnEntryEditorRow {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int GAP = 4;
    private static final int COUNT_BUTTON_WIDTH = 40;
    private static final int REMOVE_WIDTH = 56;

    private final int entryIndex;
    private final Supplier<List<String>> entityIds;
    private final Consumer<String> onEntityChosen;
    private final Consumer<Consumer<DynamicRaidTypeManager.RaidSpawnEntry>> onCountsChanged;
    private final Runnable onRemove;
    private EditBox mobField;

    private SpawnEntryEditorRow(int entryIndex, Supplier<List<String>> entityIds, Consumer<String> onEntityChosen,
                                Consumer<Consumer<DynamicRaidTypeManager.RaidSpawnEntry>> onCountsChanged,
                                Runnable onRemove) {
        this.entryIndex = entryIndex;
        this.entityIds = entityIds;
        this.onEntityChosen = onEntityChosen;
        this.onCountsChanged = onCountsChanged;
        this.onRemove = onRemove;
    }

    /**
     * onCountsChanged is handed the count change, for the screen to apply to the entry at this
     * row's index as it stands then: a reload may have replaced the entry the row was built with.
     */
    public static SpawnEntryEditorRow create(int entryIndex, Supplier<List<String>> entityIds, Consumer<String> onEntityChosen,
                                             Consumer<Consumer<DynamicRaidTypeManager.RaidSpawnEntry>> onCountsChanged,
                                             Runnable onRemove) {
        return new SpawnEntryEditorRow(entryIndex, entityIds, onEntityChosen, onCountsChanged, onRemove);
    }

    /**
     * Wide: mob box, Min -/+, Max -/+ and Remove on one 20 px line of the 48 px row. Narrow: mob
     * box and Remove, then the four count buttons sharing the width 24 px lower, in the 92 px row.
     */
    public List<GuiEventListener> buildWidgets(DynamicRaidTypeManager.RaidSpawnEntry entry, int x, int y, int width,
                                               boolean narrow, Font font) {
        final int countStep = narrow ? (width + GAP) / 4 : COUNT_BUTTON_WIDTH + GAP;
        final int mobWidth = width - REMOVE_WIDTH - GAP - (narrow ? 0 : 4 * countStep);
        final int countX = narrow ? x : x + mobWidth + GAP;
        final int countY = narrow ? y + 24 : y;

        // Filled before any responder exists; typing alone saves nothing, Enter commits.
        mobField = new EditBox(font, x, y, mobWidth, 20, Component.literal("Mob " + (entryIndex + 1) + " id"));
        mobField.setMaxLength(128);
        mobField.setValue(entry.entityId == null ? "" : entry.entityId);

        final List<GuiEventListener> widgets = new ArrayList<>();
        widgets.add(mobField);
        widgets.add(countButton("Min -", -1, 0, countX, countY, countStep - GAP));
        widgets.add(countButton("Min +", 1, 0, countX + countStep, countY, countStep - GAP));
        widgets.add(countButton("Max -", 0, -1, countX + 2 * countStep, countY, countStep - GAP));
        widgets.add(countButton("Max +", 0, 1, countX + 3 * countStep, countY, countStep - GAP));
        widgets.add(Button.builder(Component.literal("Remove"), b -> onRemove.run())
                .bounds(x + width - REMOVE_WIDTH, y, REMOVE_WIDTH, 20).build());
        return widgets;
    }

    /** Min stays at least 1 and max at least min, so raising min past max raises max with it. */
    private Button countButton(String label, int minStep, int maxStep, int x, int y, int width) {
        return Button.builder(Component.literal(label), b -> onCountsChanged.accept(entry -> {
            entry.minCount = Math.max(1, entry.minCount + minStep);
            entry.maxCount = Math.max(entry.minCount, entry.maxCount + maxStep);
        })).bounds(x, y, width, 20).build();
    }

    public boolean isMobFieldFocused() {
        return mobField != null && mobField.isFocused();
    }

    /**
     * Takes the typed id only when it is one of the entity ids; a bare name is read in the
     * minecraft namespace, as ids are. An unknown id stays in the box, untaken.
     */
    public void commitEntityOnEnter() {
        if (mobField == null) {
            return;
        }
        final String typed = mobField.getValue().trim().toLowerCase(Locale.ROOT);
        final String id = typed.contains(":") ? typed : "minecraft:" + typed;
        if (entityIds.get().contains(id)) {
            onEntityChosen.accept(id);
        } else {
            LOGGER.info("Unknown mob id '{}' not taken for spawn entry {}", typed, entryIndex + 1);
        }
    }
}
