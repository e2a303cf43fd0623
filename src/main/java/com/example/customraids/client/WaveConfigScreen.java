/*
 * Edits the waves of one raid type in a centered, scrollable panel. Each rebuild looks the raid up
 * again by id, picks the wave at waveIndex, computes every y position through layout, and
 * recreates all widgets at those positions shifted up by contentScroll. Edits flow back by two
 * paths: text-field responders and wave navigation call persistRaidQuiet, while buttons and
 * spawn-entry callbacks change the wave, then call persistRaid and rebuild. Both save paths first
 * copy the on-screen fields into the currently selected wave, so waveIndex must still point at the
 * shown wave when they run. render repeats the same layout to place labels and tooltips over the
 * widgets.
 */
package com.example.customraids.client;

import com.example.customraids.config.DynamicRaidTypeManager;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Configure waves of the selected raid: wave navigation, counts, spawn entries, and end messaging. */
public class WaveConfigScreen extends Screen {
    /**
     * Panel size is the window size minus 12, clamped into these bounds; the minimums can exceed a
     * small window, which makes panelX or panelY negative.
     */
    private static final int MIN_PANEL_WIDTH = 300;
    private static final int MAX_PANEL_WIDTH = 720;
    private static final int MIN_PANEL_HEIGHT = 260;
    private static final int MAX_PANEL_HEIGHT = 500;
    /**
     * Inset of the scrollable viewport inside the panel on all four sides; mouseClicked drops
     * clicks that land in the top or bottom inset.
     */
    private static final int PAGE_PADDING = 12;
    private static final int LINE_HEIGHT = 14;
    private static final int FIELD_HEIGHT = 20;
    /** Vertical gap after every button, before the next label / input. */
    private static final int AFTER_BUTTON_GAP = 14;
    /** Space between a label line and its input below. */
    private static final int LABEL_ABOVE_FIELD = 16;
    /** Space between the bottom of one input and the label of the next. */
    private static final int BETWEEN_TIMING_ROWS = 22;
    /**
     * Step between stacked sections such as the second nav row, the wave name and the advance
     * button; it is also added below the spawn entries.
     */
    private static final int SECTION_GAP = 36;
    /**
     * Step between the two navigation rows, and between the end message, end commands and save
     * positions.
     */
    private static final int NAV_ROW_GAP = 24;

    /**
     * Absolute y positions for one wave's page, shared by refreshWidgets for widget bounds and
     * renderPanelLabels for labels, so both stay aligned. The kill-percent and max-duration
     * coordinates stay -1 when their flag is false.
     */
    private record WaveLayout(
            int navY,
            int navRow2Y,
            int waveNameY,
            int advanceY,
            int killPercentLabelY,
            int killPercentY,
            int maxDurationLabelY,
            int maxDurationY,
            int delayLabelY,
            int delayY,
            int despawnY,
            boolean showKillPercent,
            boolean showMaxDuration,
            int entriesY,
            int endMessageY,
            int endCommandsY,
            int saveY
    ) {
    }

    /**
     * Stacks the page top-down from pageTop; the optional kill-percent and max-duration rows push
     * everything after them downward. Example with pageTop 0 and both rows shown: navY 72,
     * navRow2Y 96, waveNameY 132, advanceY 168, kill label 202 and field 218, max label 260 and
     * field 276, delay label 318 and field 334, entriesY 384.
     */
    private WaveLayout layout(int pageTop, DynamicRaidTypeManager.RaidWaveDefinition wave) {
        // The 72 pixels leave room for the title and two status lines that renderPanelLabels draws
        // at the page top.
        int navY = pageTop + 72;
        int navRow2Y = navY + NAV_ROW_GAP;
        int waveNameY = navRow2Y + SECTION_GAP;
        int advanceY = waveNameY + SECTION_GAP;
        boolean showKill = DynamicRaidTypeManager.showsKillPercentField(wave);
        boolean showMax = DynamicRaidTypeManager.showsMaxDurationField(wave);

        int cursor = advanceY + FIELD_HEIGHT + AFTER_BUTTON_GAP;
        int killLabelY = -1;
        int killY = -1;
        if (showKill) {
            killLabelY = cursor;
            killY = killLabelY + LINE_HEIGHT + 2;
            cursor = killY + FIELD_HEIGHT + BETWEEN_TIMING_ROWS;
        }

        int maxLabelY = -1;
        int maxY = -1;
        if (showMax) {
            maxLabelY = cursor;
            maxY = maxLabelY + LINE_HEIGHT + 2;
            cursor = maxY + FIELD_HEIGHT + BETWEEN_TIMING_ROWS;
        }

        int delayLabelY = cursor;
        int delayY = delayLabelY + LINE_HEIGHT + 2;
        // The despawn toggle shares the delay row, taking the right half of the width.
        int despawnY = delayY;
        cursor = delayY + FIELD_HEIGHT + BETWEEN_TIMING_ROWS;

        int entriesY = cursor + 8;
        // Only whether the summary is empty matters here; a non-empty one adds 10 pixels for the
        // summary line drawn under the Spawn Entries label.
        String summaryProbe = wave.spawnEntries != null && !wave.spawnEntries.isEmpty()
                ? formatWaveSpawnSummary(wave) : "";
        int entriesHeaderExtra = summaryProbe.isEmpty() ? 0 : 10;
        // Measured from getWave(), the selected wave; with one wide row and a non-empty summary it
        // returns 48 + 14 + 14 + 10 = 86.
        int entriesSectionH = getEntriesSectionHeight();
        // Continuing the example above with that 86-pixel section: endMessageY = 384 + 86 + 36 - 8
        // + 10 = 508, endCommandsY 552 and saveY 596.
        int endMessageY = entriesY + entriesSectionH + SECTION_GAP - 8 + entriesHeaderExtra;
        int endCommandsY = endMessageY + FIELD_HEIGHT + NAV_ROW_GAP;
        int saveY = endCommandsY + FIELD_HEIGHT + NAV_ROW_GAP;

        return new WaveLayout(
                navY, navRow2Y, waveNameY, advanceY,
                killLabelY, killY,
                maxLabelY, maxY,
                delayLabelY, delayY, despawnY,
                showKill, showMax,
                entriesY, endMessageY, endCommandsY, saveY
        );
    }

    /**
     * Falls back to a freshly constructed RaidWaveDefinition when no wave is selected, so layout
     * never receives null.
     */
    private WaveLayout layout(int pageTop) {
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave();
        return layout(pageTop, wave != null ? wave : new DynamicRaidTypeManager.RaidWaveDefinition());
    }
    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;
    /**
     * Looked up again on every getRaid call, so edits apply to whatever getById returns for this
     * id at that moment.
     */
    private final String raidTypeId;
    /**
     * Can fall out of range when the wave list changes; getWave wraps it with floorMod before any
     * use.
     */
    private int waveIndex;
    /**
     * Row editors for the current wave, rebuilt with every refresh; keyPressed scans them for a
     * focused mob field.
     */
    private final List<SpawnEntryEditorRow> spawnEntryRows = new ArrayList<>();

    /**
     * These stay null when no wave UI was built, and the timing fields also stay null when the
     * advance mode hides them; flushWaveFieldsFromUi skips any null field.
     */
    private EditBox waveNameField;
    private EditBox killPercentField;
    private EditBox maxDurationField;
    private EditBox interWaveDelayField;
    private EditBox endMessageField;
    private EditBox endCommandsField;
    /**
     * Pixels scrolled down, held within 0..maxContentScroll by refreshWidgets and mouseScrolled.
     */
    private int contentScroll;
    /**
     * Page height minus viewport height, or 0 when the page fits; set only in refreshWidgets.
     */
    private int maxContentScroll;

    /**
     * Panel geometry is recomputed in both refreshWidgets and render; mouseClicked and
     * drawScrollBar read the most recent values.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * True below a 520-pixel panel width; it switches spawn rows to the taller 92-pixel form and
     * makes the Add Mob button full width.
     */
    private boolean narrowLayout;

    /**
     * Starts on the first wave; the raid is not looked up until the widgets are built.
     */
    public WaveConfigScreen(Screen parent, String raidTypeId) {
        super(Component.literal("Raid Waves"));
        this.parent = parent;
        this.raidTypeId = raidTypeId;
        this.waveIndex = 0;
    }

    @Override
    protected void init() {
        // Screen runs init when the screen opens and again on resize, so the whole widget set is
        // rebuilt for the new size.
        refreshWidgets();
    }

    /**
     * Fetched fresh on each call rather than cached, so a definition replaced by a save or reload
     * is picked up.
     */
    private DynamicRaidTypeManager.RaidTypeDefinition getRaid() {
        return DynamicRaidTypeManager.getById(raidTypeId);
    }

    private DynamicRaidTypeManager.RaidWaveDefinition getWave() {
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        if (raid == null || raid.waves == null || raid.waves.isEmpty()) {
            return null;
        }
        // Writes the wrapped index back so later reads see the same wave; for example index 3 with
        // 2 waves becomes 1.
        waveIndex = Math.floorMod(waveIndex, raid.waves.size());
        return raid.waves.get(waveIndex);
    }

    private void refreshWidgets() {
        // Every rebuild recreates all widgets and row editors from the model, so the old ones must
        // go first.
        clearWidgets();
        spawnEntryRows.clear();
        // Nulled so flushWaveFieldsFromUi reads nothing if the build stops early below.
        waveNameField = killPercentField = maxDurationField = interWaveDelayField = null;
        endMessageField = endCommandsField = null;

        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave();
        // Without a raid or a wave, only a centered Back button is built and none of the edit
        // fields exist.
        if (raid == null || wave == null) {
            addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                    .bounds((this.width - 80) / 2, this.height / 2, 80, 20).build());
            return;
        }

        panelWidth = getPanelWidth();
        panelHeight = getPanelHeight();
        panelX = (this.width - panelWidth) / 2;
        panelY = (this.height - panelHeight) / 2;
        narrowLayout = isNarrowLayout(panelWidth);

        // contentWidth and innerWidth hold the same value: the panel width less padding on both
        // sides.
        int contentWidth = panelWidth - PAGE_PADDING * 2;
        int innerLeft = panelX + PAGE_PADDING;
        int innerWidth = panelWidth - PAGE_PADDING * 2;
        int viewportTop = panelY + PAGE_PADDING;
        int viewportBottom = panelY + panelHeight - PAGE_PADDING;
        int viewportHeight = viewportBottom - viewportTop;

        int contentHeight = calculatePageHeight();
        // Example: a 600-pixel page in a 476-pixel viewport gives maxContentScroll 124; clamping
        // the current scroll stops a shorter wave from staying scrolled past its end.
        maxContentScroll = Math.max(0, contentHeight - viewportHeight);
        contentScroll = Math.max(0, Math.min(contentScroll, maxContentScroll));

        // Scrolling moves pageTop upward; widgets sit at absolute screen positions, so each scroll
        // change needs a rebuild.
        int pageTop = viewportTop - contentScroll;

        int x = innerLeft;
        WaveLayout ly = layout(pageTop, wave);

        addRenderableWidget(Button.builder(Component.literal("< Wave"), b -> {
            // Persist before moving the index: the flush writes the current fields into whatever
            // getWave() returns, so doing it after the move would copy this wave's values into the
            // neighbour. The quiet save takes the raid the manager holds now, not the one captured
            // here, which a reload may have replaced.
            persistRaidQuiet();
            // floorMod wraps from the first wave to the last; the Wave > button can use plain %
            // because getWave has already made the index non-negative.
            waveIndex = Math.floorMod(waveIndex - 1, raid.waves.size());
            refreshWidgets();
        }).bounds(x, ly.navY, 74, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Wave >"), b -> {
            persistRaidQuiet();
            waveIndex = (waveIndex + 1) % raid.waves.size();
            refreshWidgets();
        }).bounds(x + 80, ly.navY, 74, 20).build());
        // Right-aligned on the first navigation row.
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(x + innerWidth - 86, ly.navY, 86, 20).build());
        // Two buttons split the width with an 8-pixel gutter; with contentWidth 696 each is 344
        // wide.
        int halfBtn = (contentWidth - 8) / 2;
        addRenderableWidget(Button.builder(Component.literal("Add Wave"), b -> addWave())
                .bounds(x, ly.navRow2Y, halfBtn, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Remove Wave"), b -> removeWave())
                .bounds(x + halfBtn + 8, ly.navRow2Y, halfBtn, 20).build());

        waveNameField = new EditBox(font, x, ly.waveNameY, contentWidth, FIELD_HEIGHT, Component.literal("Wave Name"));
        waveNameField.setMaxLength(64);
        waveNameField.setValue(wave.displayName == null ? "" : wave.displayName);
        // Each change to the text flushes every field and saves the raid.
        waveNameField.setResponder(v -> persistRaidQuiet());
        addRenderableWidget(waveNameField);

        // The label comes from the wave; cycling the mode rebuilds the page, which can add or drop
        // the kill-percent and max-duration rows.
        addRenderableWidget(Button.builder(
                Component.literal(DynamicRaidTypeManager.formatAdvanceModeLabel(wave)),
                b -> applyToWave(DynamicRaidTypeManager::cycleAdvanceMode)
        ).bounds(x, ly.advanceY, contentWidth, FIELD_HEIGHT).build());

        if (ly.showKillPercent) {
            killPercentField = new EditBox(font, x, ly.killPercentY, contentWidth, FIELD_HEIGHT, Component.literal("Kill %"));
            killPercentField.setMaxLength(3);
            // The filter admits at most three digits, so no sign or letter can be typed; values
            // above 100 are clamped when flushed.
            killPercentField.setFilter(value -> value.isEmpty() || value.matches("\\d{0,3}"));
            killPercentField.setValue(Integer.toString(wave.killPercent));
            killPercentField.setResponder(v -> persistRaidQuiet());
            addRenderableWidget(killPercentField);
        }

        if (ly.showMaxDuration) {
            maxDurationField = new EditBox(font, x, ly.maxDurationY, contentWidth, FIELD_HEIGHT, Component.literal("Max duration sec"));
            // Four digits allow up to 9999, which the flush reduces to 3600.
            maxDurationField.setMaxLength(4);
            maxDurationField.setFilter(value -> value.isEmpty() || value.matches("\\d{0,4}"));
            maxDurationField.setValue(Integer.toString(wave.maxDurationSeconds));
            maxDurationField.setResponder(v -> persistRaidQuiet());
            addRenderableWidget(maxDurationField);
        }

        int halfField = (contentWidth - 8) / 2;
        interWaveDelayField = new EditBox(font, x, ly.delayY, halfField, FIELD_HEIGHT, Component.literal("Delay sec"));
        // Also four digits, but flushed with an upper bound of 600 seconds.
        interWaveDelayField.setMaxLength(4);
        interWaveDelayField.setFilter(value -> value.isEmpty() || value.matches("\\d{0,4}"));
        interWaveDelayField.setValue(Integer.toString(wave.interWaveDelaySeconds));
        interWaveDelayField.setResponder(v -> persistRaidQuiet());
        addRenderableWidget(interWaveDelayField);

        addRenderableWidget(Button.builder(
                Component.literal(DynamicRaidTypeManager.formatDespawnRemainingLabel(wave)),
                b -> applyToWave(w -> w.despawnRemainingOnNextWave = !w.despawnRemainingOnNextWave)
        ).bounds(x + halfField + 8, ly.despawnY, halfField, FIELD_HEIGHT).build());

        // Rows start one line below the entries label, or 10 pixels further when the summary line
        // is drawn; renderPanelLabels uses the same offset for each row's caption.
        int rowY = ly.entriesY + (formatWaveSpawnSummary(wave).isEmpty() ? LINE_HEIGHT : LINE_HEIGHT + 10);
        // A wave with a null or empty entry list gets one default entry here, so the loop below
        // has at least one row.
        ensureWaveSpawnEntries(wave);
        for (int i = 0; i < wave.spawnEntries.size(); i++) {
            // Copied into its own local so each callback captures the index of its own row.
            int entryIndex = i;
            DynamicRaidTypeManager.RaidSpawnEntry entry = wave.spawnEntries.get(i);
            SpawnEntryEditorRow row = SpawnEntryEditorRow.create(
                    entryIndex,
                    this::getAllEntities,
                    entityId -> applyEntryEntity(entryIndex, entityId),
                    counts -> applyEntryCounts(entryIndex, counts),
                    () -> removeEntry(entryIndex)
            );
            spawnEntryRows.add(row);
            // Only AbstractWidget instances are registered; any other listener a row returns is
            // not added.
            for (GuiEventListener widget : row.buildWidgets(entry, x, rowY, contentWidth, narrowLayout, font)) {
                if (widget instanceof AbstractWidget abstractWidget) {
                    addRenderableWidget(abstractWidget);
                }
            }
            // Row pitch must match getEntriesSectionHeight so the entries section and the later
            // layout agree.
            rowY += getRowHeight();
        }

        // Placed below the last row; 120 pixels wide in the wide layout, the full width in the
        // narrow one.
        addRenderableWidget(Button.builder(Component.literal("Add Mob"), b -> addSpawnEntry())
                .bounds(x, rowY, narrowLayout ? contentWidth : 120, FIELD_HEIGHT).build());

        endMessageField = new EditBox(font, x, ly.endMessageY, contentWidth, FIELD_HEIGHT, Component.literal("End Message"));
        endMessageField.setMaxLength(200);
        endMessageField.setValue(wave.endMessage == null ? "" : wave.endMessage);
        endMessageField.setResponder(v -> persistRaidQuiet());
        addRenderableWidget(endMessageField);

        endCommandsField = new EditBox(font, x, ly.endCommandsY, contentWidth, FIELD_HEIGHT, Component.literal("End Commands"));
        endCommandsField.setMaxLength(500);
        // The wave stores the commands in a separate form; they are formatted into one single-line
        // box here and parsed back by the flush.
        endCommandsField.setValue(DynamicRaidTypeManager.formatMultilineCommands(wave.endCommands));
        endCommandsField.setResponder(v -> persistRaidQuiet());
        addRenderableWidget(endCommandsField);
    }

    /**
     * Height of one spawn row, also used by renderPanelLabels and getEntriesSectionHeight.
     */
    private int getRowHeight() {
        return narrowLayout ? 92 : 48;
    }

    /**
     * Rows plus one label line plus a fixed 14, plus 10 when a summary exists. Example: 3 narrow
     * rows with a summary give 3 * 92 + 14 + 14 + 10 = 314.
     */
    private int getEntriesSectionHeight() {
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave();
        if (wave == null || wave.spawnEntries == null) {
            // With no wave or no entry list, sized as if one row existed, matching the single
            // entry ensureWaveSpawnEntries adds.
            return getRowHeight() + LINE_HEIGHT + 14;
        }
        int headerExtra = formatWaveSpawnSummary(wave).isEmpty() ? 0 : 10;
        return wave.spawnEntries.size() * getRowHeight() + LINE_HEIGHT + 14 + headerExtra;
    }

    private int calculatePageHeight() {
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave();
        // Laid out with pageTop 0, the y values are offsets from the page top and can be used as
        // heights. endCommandsY already counts the entries section.
        WaveLayout ly = layout(0, wave != null ? wave : new DynamicRaidTypeManager.RaidWaveDefinition());
        // Adds the last field, the padding and one line below it. Example: endCommandsY 552 gives
        // a page 552 + 20 + 12 + 14 = 598 tall.
        return ly.endCommandsY + FIELD_HEIGHT + PAGE_PADDING + LINE_HEIGHT;
    }

    /**
     * Mutates the wave directly: a null or an empty list becomes a new list holding one entry
     * created for firstEntity().
     */
    private void ensureWaveSpawnEntries(DynamicRaidTypeManager.RaidWaveDefinition wave) {
        if (wave.spawnEntries == null || wave.spawnEntries.isEmpty()) {
            wave.spawnEntries = new ArrayList<>();
            wave.spawnEntries.add(DynamicRaidTypeManager.createSpawnEntry(firstEntity(), 1, 2));
        }
    }

    /**
     * Appends a default wave, saves, then switches to it.
     */
    private void addWave() {
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        if (raid == null) {
            return;
        }
        if (raid.waves == null) {
            raid.waves = new ArrayList<>();
        }
        // Added to the raid's own list in place, so the save below includes the new wave.
        raid.waves.add(DynamicRaidTypeManager.createDefaultWave());
        // Saved before the index moves, so the fields on screen go into the wave they show.
        persistRaid(raid);
        // Points at the appended wave only after the save has run.
        waveIndex = raid.waves.size() - 1;
        refreshWidgets();
    }

    private void removeWave() {
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        // Refuses to remove the last wave, so a raid keeps at least one.
        if (raid == null || raid.waves == null || raid.waves.size() <= 1) {
            return;
        }
        raid.waves.remove(waveIndex);
        // Selects the wave before the removed one; removing index 0 stays at 0, which is now the
        // former second wave.
        waveIndex = Math.max(0, waveIndex - 1);
        // Rebuilt before saving, so the flush reads the shown wave's own fields, not the removed
        // wave's.
        refreshWidgets();
        persistRaid(raid);
    }

    /**
     * Appends another entry for firstEntity(), saves, and rebuilds so the new row appears.
     */
    private void addSpawnEntry() {
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave();
        if (raid == null || wave == null) {
            return;
        }
        ensureWaveSpawnEntries(wave);
        wave.spawnEntries.add(DynamicRaidTypeManager.createSpawnEntry(firstEntity(), 1, 2));
        persistRaid(raid);
        refreshWidgets();
    }

    private void removeEntry(int index) {
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave();
        // The last entry cannot be removed, so each wave keeps at least one spawn; out-of-range
        // indexes are ignored.
        if (raid == null || wave == null || wave.spawnEntries == null || wave.spawnEntries.size() <= 1) {
            return;
        }
        if (index >= 0 && index < wave.spawnEntries.size()) {
            wave.spawnEntries.remove(index);
            persistRaid(raid);
            refreshWidgets();
        }
    }

    /**
     * Callback from a row's entity picker; the index was captured at build time, so it is checked
     * again against the current list.
     */
    private void applyEntryEntity(int index, String entityId) {
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave();
        if (raid == null || wave == null || wave.spawnEntries == null
                || index < 0 || index >= wave.spawnEntries.size()) {
            return;
        }
        wave.spawnEntries.get(index).entityId = entityId;
        persistRaid(raid);
        refreshWidgets();
    }

    /**
     * The row supplies a change rather than values, so the entry is updated in place before the
     * save and rebuild.
     */
    private void applyEntryCounts(int index, Consumer<DynamicRaidTypeManager.RaidSpawnEntry> counts) {
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave();
        if (raid == null || wave == null || wave.spawnEntries == null
                || index < 0 || index >= wave.spawnEntries.size()) {
            return;
        }
        counts.accept(wave.spawnEntries.get(index));
        persistRaid(raid);
        refreshWidgets();
    }

    /**
     * Shared path for wave-level buttons: apply the change, flush and save, then rebuild so labels
     * and visible rows follow the new state.
     */
    private void applyToWave(Consumer<DynamicRaidTypeManager.RaidWaveDefinition> mutator) {
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave();
        if (raid == null || wave == null) {
            return;
        }
        mutator.accept(wave);
        persistRaid(raid);
        refreshWidgets();
    }

    /** Reads the editor field values back into the current wave. */
    private void flushWaveFieldsFromUi() {
        // Fetched fresh, so the fields are written into the wave the manager currently resolves at
        // waveIndex.
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave();
        // A null name field means no wave UI was built, so there is nothing to read.
        if (raid == null || wave == null || waveNameField == null) {
            return;
        }

        wave.displayName = waveNameField.getValue().trim();

        if (killPercentField != null) {
            // Blank or unparsable text keeps the previous value; a number is clamped, so 150
            // becomes 100.
            wave.killPercent = parseInt(killPercentField.getValue(), wave.killPercent, 0, 100);
        }
        if (maxDurationField != null) {
            wave.maxDurationSeconds = parseInt(maxDurationField.getValue(), wave.maxDurationSeconds, 0, 3600);
        }
        if (interWaveDelayField != null) {
            wave.interWaveDelaySeconds = parseInt(interWaveDelayField.getValue(), wave.interWaveDelaySeconds, 0, 600);
        }
        if (endMessageField != null) {
            // Trimmed so surrounding spaces typed into the box are not stored.
            wave.endMessage = endMessageField.getValue().trim();
        }
        if (endCommandsField != null) {
            wave.endCommands = DynamicRaidTypeManager.parseMultilineCommands(endCommandsField.getValue());
        }
    }

    /**
     * Used by responders and navigation, which hold no raid reference; it looks the raid up itself
     * and does nothing when none exists.
     */
    private void persistRaidQuiet() {
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        if (raid == null) {
            return;
        }
        flushWaveFieldsFromUi();
        DynamicRaidTypeManager.addOrReplace(raid);
        requestServerReload();
    }

    /**
     * Flushes into the wave getWave() selects, then saves the raid passed in and asks for a
     * reload.
     */
    private void persistRaid(DynamicRaidTypeManager.RaidTypeDefinition raid) {
        flushWaveFieldsFromUi();
        DynamicRaidTypeManager.addOrReplace(raid);
        requestServerReload();
    }

    /**
     * Example: " 42 " trims to 42 and stays; "-5" with min 0 becomes 0; "abc" or a number beyond
     * int range falls back.
     */
    private int parseInt(String value, int fallback, int min, int max) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * The alphabetically first registered entity type; the literal id is used only when the list
     * is empty.
     */
    private String firstEntity() {
        List<String> entities = getAllEntities();
        return entities.isEmpty() ? "minecraft:zombie" : entities.get(0);
    }

    /**
     * Builds a new sorted list of every entity type id on each call; row editors receive this
     * method as a supplier.
     */
    private List<String> getAllEntities() {
        List<String> entities = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            entities.add(id.toString());
        }
        Collections.sort(entities);
        return entities;
    }

    /**
     * Does nothing when there is no player or connection, so saving still happens without the
     * reload request.
     */
    private void requestServerReload() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.connection != null) {
            // sendCommand takes the command text without a leading slash.
            mc.player.connection.sendCommand("minecoloniescustomraids reload");
        }
    }

    /**
     * Flushes and saves on each close path, including Back and Escape, before returning to the
     * parent screen.
     */
    @Override
    public void onClose() {
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        if (raid != null) {
            persistRaid(raid);
        }
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter in a focused mob field commits the typed entity and consumes the key; only the
        // first focused row found is committed.
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            for (SpawnEntryEditorRow row : spawnEntryRows) {
                if (row.isMobFieldFocused()) {
                    row.commitEntityOnEnter();
                    return true;
                }
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Empty: render draws the background itself, under the panel. Screen.render calls this
        // after the panel fills, where a second layer would darken the panel.
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn first so the dim layer lies beneath the panel fills.
        this.renderTransparentBackground(guiGraphics);

        // Recomputed each frame so drawing follows the current window size.
        panelWidth = getPanelWidth();
        panelHeight = getPanelHeight();
        panelX = (this.width - panelWidth) / 2;
        panelY = (this.height - panelHeight) / 2;
        narrowLayout = isNarrowLayout(panelWidth);

        int innerLeft = panelX + PAGE_PADDING;
        int innerRight = panelX + panelWidth - PAGE_PADDING;
        int viewportTop = panelY + PAGE_PADDING;
        int viewportBottom = panelY + panelHeight - PAGE_PADDING;

        // Three layered fills: the outer border, the panel body, then a 36-pixel header band.
        guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xCC0A0A0A);
        guiGraphics.fill(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + panelHeight - 1, 0xCC10161D);
        guiGraphics.fill(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + 36, 0xCC1D2A3A);

        guiGraphics.fill(innerLeft, viewportTop, innerRight, viewportBottom, 0x66131A22);

        drawScrollBar(guiGraphics);

        // The scissor clips widgets and labels to the viewport; the scroll bar is drawn before it
        // because its track lies right of innerRight.
        guiGraphics.enableScissor(innerLeft, viewportTop, innerRight, viewportBottom);
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        renderPanelLabels(guiGraphics, innerLeft, innerRight, viewportTop, viewportBottom, mouseX, mouseY);

        guiGraphics.disableScissor();
    }

    private void renderPanelLabels(GuiGraphics guiGraphics, int innerLeft, int innerRight, int viewportTop,
                                   int viewportBottom, int mouseX, int mouseY) {
        // Same pageTop as refreshWidgets, so labels scroll together with their widgets.
        int pageTop = viewportTop - contentScroll;
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave();
        guiGraphics.drawString(font, "Raid Waves", innerLeft, pageTop, 0xFFF6D58B, false);

        if (raid == null || wave == null) {
            guiGraphics.drawString(font, "Raid not found.", innerLeft, pageTop + 30, 0xFFFFB3B3, false);
            return;
        }

        // The wave number is shown 1-based against the total count.
        guiGraphics.drawString(font, raid.displayName + " — Wave " + (waveIndex + 1) + "/" + raid.waves.size(),
                innerLeft, pageTop + LINE_HEIGHT + 2, 0xFFB8C7D9, false);
        guiGraphics.drawString(font,
                DynamicRaidTypeManager.formatAdvanceModeLabel(wave),
                innerLeft, pageTop + LINE_HEIGHT * 2 + 2, 0xFFD9EFFC, false);

        WaveLayout ly = layout(pageTop, wave);

        // Each label sits 12 pixels above its control's y, inside the gap the layout leaves.
        drawInfoLabel(guiGraphics, "Wave Navigation",
                List.of(
                        "Row 1: previous / next wave, Back to raid list.",
                        "Row 2: Add Wave or Remove Wave (at least one wave required)."
                ),
                innerLeft, ly.navY - 12, mouseX, mouseY);
        drawInfoLabel(guiGraphics, "Wave Name", "Optional label for boss bar and {wave_name} placeholder.",
                innerLeft, ly.waveNameY - 12, mouseX, mouseY);
        drawInfoLabel(guiGraphics, "Advance When", List.of(
                "All defeated: every mob in this wave must die.",
                "% killed: shows Kill % field.",
                "Timeout: shows Max duration sec field.",
                "Any condition: shows both timing fields."
        ), innerLeft, ly.advanceY - 12, mouseX, mouseY);
        if (ly.showKillPercent) {
            drawInfoLabel(guiGraphics, "Kill % (0 = off)", "Percent of wave mobs killed to advance.",
                    innerLeft, ly.killPercentLabelY, mouseX, mouseY);
        }
        if (ly.showMaxDuration) {
            drawInfoLabel(guiGraphics, "Max duration sec (0 = off)", "Wave auto-advances after this many seconds.",
                    innerLeft, ly.maxDurationLabelY, mouseX, mouseY);
        }
        drawInfoLabel(guiGraphics, "Delay before next wave (sec)",
                "Pause after this wave ends before the next wave spawns.",
                innerLeft, ly.delayLabelY, mouseX, mouseY);
        int contentWidth = innerRight - innerLeft;
        int halfField = (contentWidth - 8) / 2;
        // Shifted to the right half, above the despawn button that shares the delay row.
        drawInfoLabel(guiGraphics, "Despawn stragglers", List.of(
                "When On: remaining mobs from this wave are removed when the next wave starts.",
                "When Off (default): leftover mobs stay in the world untracked by the raid boss bar."
        ), innerLeft + halfField + 8, ly.delayLabelY, mouseX, mouseY);

        drawInfoLabel(guiGraphics, "Spawn Entries", List.of(
                "Mobs spawned when this wave begins.",
                "Each line rolls min-max independently when the wave starts."
        ), innerLeft, ly.entriesY - 12, mouseX, mouseY);
        String waveSpawnSummary = formatWaveSpawnSummary(wave);
        if (!waveSpawnSummary.isEmpty()) {
            guiGraphics.drawString(font, "This wave spawns: " + waveSpawnSummary, innerLeft, ly.entriesY + 2,
                    0xFFC7FFC7, false);
        }
        if (wave.spawnEntries != null) {
            // Repeats the row offset from refreshWidgets so each caption lands 10 pixels above its
            // row.
            int rowY = ly.entriesY + (waveSpawnSummary.isEmpty() ? LINE_HEIGHT : LINE_HEIGHT + 10);
            for (int i = 0; i < wave.spawnEntries.size(); i++) {
                DynamicRaidTypeManager.RaidSpawnEntry entry = wave.spawnEntries.get(i);
                guiGraphics.drawString(font, formatSpawnEntryLabel(i, entry), innerLeft, rowY - 10, 0xFF90A8C0, false);
                rowY += getRowHeight();
            }
        }

        drawInfoLabel(guiGraphics, "End Message", "Chat when this wave ends (not on the final wave victory).",
                innerLeft, ly.endMessageY - 12, mouseX, mouseY);
        drawInfoLabel(guiGraphics, "End Commands",
                "One command per line. Runs at wave end. Supports placeholders including {wave}.",
                innerLeft, ly.endCommandsY - 12, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets scrolled past the viewport are only clipped from view, so a click above or below
        // it must not reach them.
        if (mouseY < panelY + PAGE_PADDING || mouseY >= panelY + panelHeight - PAGE_PADDING) {
            return false;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel notch moves 24 pixels, upward for a positive scrollY, and the rebuild moves
        // the widgets. At either end nothing changes and the event passes on.
        if (maxContentScroll > 0) {
            int step = scrollY > 0 ? -24 : 24;
            int newScroll = Math.max(0, Math.min(maxContentScroll, contentScroll + step));
            if (newScroll != contentScroll) {
                contentScroll = newScroll;
                refreshWidgets();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int getPanelWidth() {
        // Example: a 400-wide window gives 388, inside the 300 to 720 range; a 250-wide window
        // still gets 300.
        int usable = width - 12;
        return Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, usable));
    }

    private int getPanelHeight() {
        int usable = height - 12;
        return Math.min(MAX_PANEL_HEIGHT, Math.max(MIN_PANEL_HEIGHT, usable));
    }

    private boolean isNarrowLayout(int panelWidth) {
        // Below this width, spawn rows switch to the stacked narrow form.
        return panelWidth < 520;
    }

    /**
     * Example: the first entry with min 3 and max 3 reads "Mob 1: <short name> x3"; min 2 and max
     * 4 read "2-4" instead.
     */
    private String formatSpawnEntryLabel(int index, DynamicRaidTypeManager.RaidSpawnEntry entry) {
        if (entry == null) {
            return "Mob " + (index + 1) + ": (empty)";
        }
        String shortName = DynamicRaidTypeManager.shortEntityName(entry.entityId);
        String counts = entry.minCount == entry.maxCount
                ? "x" + entry.minCount
                : entry.minCount + "-" + entry.maxCount;
        return "Mob " + (index + 1) + ": " + shortName + " " + counts;
    }

    /**
     * Skips null entries and entries with blank ids, so a wave whose entries all lack ids yields
     * an empty summary and no extra header space.
     */
    private String formatWaveSpawnSummary(DynamicRaidTypeManager.RaidWaveDefinition wave) {
        if (wave == null || wave.spawnEntries == null || wave.spawnEntries.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (DynamicRaidTypeManager.RaidSpawnEntry entry : wave.spawnEntries) {
            if (entry == null || entry.entityId == null || entry.entityId.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            String shortName = DynamicRaidTypeManager.shortEntityName(entry.entityId);
            if (entry.minCount == entry.maxCount) {
                builder.append(shortName).append(" x").append(entry.minCount);
            } else {
                builder.append(shortName).append(" ").append(entry.minCount).append("-").append(entry.maxCount);
            }
        }
        return builder.toString();
    }

    private void drawInfoLabel(GuiGraphics guiGraphics, String label, String tooltip, int x, int y, int mouseX, int mouseY) {
        drawInfoLabel(guiGraphics, label, List.of(tooltip), x, y, mouseX, mouseY);
    }

    /**
     * Draws the label and an [i] marker after it; the tooltip appears only while the mouse is over
     * the marker, with one pixel of slack on each side.
     */
    private void drawInfoLabel(GuiGraphics guiGraphics, String label, List<String> tooltipLines, int x, int y,
                               int mouseX, int mouseY) {
        guiGraphics.drawString(font, label, x, y, 0xFFE8F3FF, false);
        String icon = "[i]";
        int iconX = x + font.width(label) + 4;
        guiGraphics.drawString(font, icon, iconX, y, 0xFF8FC5FF, false);
        int iconWidth = font.width(icon);
        // The hover box spans one line height down from the label's y.
        boolean hovered = mouseX >= iconX - 1 && mouseX <= iconX + iconWidth + 1
                && mouseY >= y - 1 && mouseY <= y + LINE_HEIGHT;
        if (hovered && !tooltipLines.isEmpty()) {
            List<FormattedCharSequence> tooltip = new ArrayList<>(tooltipLines.size());
            for (String line : tooltipLines) {
                tooltip.add(Component.literal(line).getVisualOrderText());
            }
            guiGraphics.renderTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    private void drawScrollBar(GuiGraphics guiGraphics) {
        // No bar when the whole page fits in the viewport.
        if (maxContentScroll <= 0) {
            return;
        }
        int trackX = panelX + panelWidth - 7;
        int trackY = panelY + PAGE_PADDING;
        int trackHeight = panelY + panelHeight - PAGE_PADDING - trackY;
        guiGraphics.fill(trackX, trackY, trackX + 3, trackY + trackHeight, 0x66000000);
        // Thumb size follows the visible fraction, with at least 18 pixels. Example: track 476 and
        // max scroll 124 give a thumb of 476 * 476 / 600 = 377, a range of 99, and at scroll 62
        // the thumb sits 49 pixels down.
        int thumbHeight = Math.max(18, trackHeight * trackHeight / (trackHeight + maxContentScroll));
        int thumbRange = Math.max(1, trackHeight - thumbHeight);
        int thumbY = trackY + (contentScroll * thumbRange / maxContentScroll);
        guiGraphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbHeight, 0xFF8FB4D6);
    }
}
