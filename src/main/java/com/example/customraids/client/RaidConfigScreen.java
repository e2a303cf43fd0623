/*
 * Runs a scrollable client screen for editing the raid templates held by DynamicRaidTypeManager.
 * init loads the list, then refreshWidgets rebuilds every widget for the selected template at
 * positions already shifted by the current scroll. render paints the panel and calls
 * renderPanelLabels, which recomputes the same y offsets, so the layout numbers in refreshWidgets,
 * renderPanelLabels and calculatePageHeight must change together. Edits go through
 * flushTextFieldsFromUi into the selected definition, are stored with addOrReplace, and are
 * followed by a reload command sent over the player's connection. Typing saves on each change;
 * navigation, toggles and renames also reload the list and rebuild the widgets.
 */
package com.example.customraids.client;

import com.example.customraids.config.DynamicRaidTypeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class RaidConfigScreen extends Screen {
    /**
     * Bounds for the panel size: getPanelWidth and getPanelHeight clamp the screen size minus 12
     * into these ranges, e.g. a 400 px wide screen gives a 388 px panel and a 1000 px screen gives
     * 720.
     */
    private static final int MIN_PANEL_WIDTH = 300;
    private static final int MAX_PANEL_WIDTH = 720;
    private static final int MIN_PANEL_HEIGHT = 260;
    private static final int MAX_PANEL_HEIGHT = 500;
    /**
     * Inset of the scrolling viewport from every panel edge; the scissor box, the click filter and
     * the scrollbar track all use it, and the literal 24 used for content width equals twice this
     * value.
     */
    private static final int PAGE_PADDING = 12;
    /**
     * Row height used for label spacing, the info-icon hover box and the chat offset in
     * renderPanelLabels, where LINE_HEIGHT * 2 = 28 and LINE_HEIGHT + 8 = 22 must match the
     * literals in refreshWidgets.
     */
    private static final int LINE_HEIGHT = 14;
    /**
     * Tooltip lines shown when the pointer is over the info icon of the Message Placeholders
     * header.
     */
    private static final List<String> RAID_MESSAGE_PLACEHOLDER_TOOLTIP = List.of(
        "Usable in Chat Alert, Victory, Defeat, and wave-end messages/commands:",
        "{raid} - Display name of this raid (Raid Name field).",
        "{title} - Boss bar title: raid name plus direction.",
        "{location} - Spawn direction vs town hall (North, South East, Center...).",
        "{entity} - Mobs that spawned (current wave or full raid).",
        "{count} - Total mobs spawned across all waves so far.",
        "{level} - Colony raid level when the raid started.",
        "{wave} - Current wave number (1-based).",
        "{wave_total} - Total waves in this raid.",
        "{wave_name} - Display name of the current wave.",
        "{wave_progress} - Percent of mobs killed in the current wave."
    );

    /**
     * Replaced on every loadRaidTypes call; getSelected hands out elements of this list, and edits
     * change those objects in place before addOrReplace stores them.
     */
    private List<DynamicRaidTypeManager.RaidTypeDefinition> raidTypes = new ArrayList<>();
    /**
     * May point past the list after a delete or reload; loadRaidTypes and getSelected wrap it with
     * floorMod before use.
     */
    private int selectedIndex = 0;
    /**
     * References to the current text boxes; refreshWidgets nulls the message and command boxes
     * before rebuilding so flushTextFieldsFromUi does not read boxes that were removed.
     */
    private EditBox raidNameField;
    private EditBox chatMessageField;
    private EditBox victoryMessageField;
    private EditBox defeatMessageField;
    private EditBox victoryCommandsField;
    private EditBox defeatCommandsField;
    /**
     * Rebuilt whenever a raid is selected and hidden unless the spawn mode is custom;
     * flushTextFieldsFromUi still reads them while hidden.
     */
    private EditBox spawnTimeStartField;
    private EditBox spawnTimeEndField;
    /**
     * Pixels scrolled down; refreshWidgets clamps it to 0..maxContentScroll, where the maximum is
     * the page height minus the viewport height.
     */
    private int contentScroll;
    private int maxContentScroll;
    /**
     * Panel geometry, recomputed in both refreshWidgets and render; mouseClicked reads the latest
     * values.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * True when the panel is narrower than 520 px; controls are then stacked full width and rows
     * are spaced further apart.
     */
    private boolean narrowLayout;

    public RaidConfigScreen() {
        super(Component.literal("Minecolonies CustomRaids Config"));
    }

    @Override
    protected void init() {
        loadRaidTypes();
        refreshWidgets();
    }

    /**
     * Fetches all templates, forces each native raid type to "none", stores any changed definition
     * and sends a single reload request if at least one changed. It then wraps the index into
     * range, e.g. size 3 with index 5 gives 2 and index -1 gives 2.
     */
    private void loadRaidTypes() {
        this.raidTypes = DynamicRaidTypeManager.listAll();
        boolean normalized = false;
        for (DynamicRaidTypeManager.RaidTypeDefinition def : this.raidTypes) {
            if (normalizeNativeRaidType(def)) {
                DynamicRaidTypeManager.addOrReplace(def);
                normalized = true;
            }
        }
        if (normalized) {
            requestServerReload();
        }
        // With no templates the index is reset to 0; getSelected then returns null and
        // refreshWidgets adds only the navigation buttons.
        if (this.raidTypes.isEmpty()) {
            this.selectedIndex = 0;
            return;
        }

        this.selectedIndex = Math.floorMod(this.selectedIndex, this.raidTypes.size());
    }

    /**
     * Rebuilds all widgets from scratch; scrolling, navigation and every structural edit call it
     * because widget positions are fixed when they are built.
     */
    private void refreshWidgets() {
        clearWidgets();
        this.raidNameField = null;
        this.chatMessageField = null;
        this.victoryMessageField = null;
        this.defeatMessageField = null;
        this.victoryCommandsField = null;
        this.defeatCommandsField = null;
        this.panelWidth = getPanelWidth();
        this.panelHeight = getPanelHeight();
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;
        this.narrowLayout = isNarrowLayout(this.panelWidth);

        int contentWidth = this.panelWidth - 24;
        int innerLeft = this.panelX + PAGE_PADDING;
        int innerWidth = this.panelWidth - 24;
        int viewportTop = this.panelY + PAGE_PADDING;
        int viewportBottom = this.panelY + this.panelHeight - PAGE_PADDING;
        int viewportHeight = viewportBottom - viewportTop;
        int contentHeight = calculatePageHeight(this.narrowLayout);
        // Example for a 500 px panel in wide layout: viewport 476, page height 792, so the maximum
        // scroll is 316.
        this.maxContentScroll = Math.max(0, contentHeight - viewportHeight);
        // Keeps the old scroll within the new range when a resize or layout switch shrinks the
        // page or grows the viewport.
        this.contentScroll = Math.max(0, Math.min(this.contentScroll, this.maxContentScroll));

        // Every y below is offset from pageTop. In wide layout nav sits at +116, status +164,
        // actions +216, waves +260, name +296, messages header +332, chat +354, victory +398,
        // defeat +442, victory commands +486, defeat commands +530, schedule +574, tick fields
        // +610 and tuning +654.
        int pageTop = viewportTop - this.contentScroll;
        int x = innerLeft;
        int navY = pageTop + 116;
        int statusY = navY + 48;
        int actionY = statusY + (this.narrowLayout ? 72 : 52);

        int wavesY = actionY + (this.narrowLayout ? 64 : 44);
        int nameY = wavesY + 36;
        int messagesHeaderY = nameY + 36;
        int chatY = messagesHeaderY + (this.narrowLayout ? 28 : 22);
        int victoryY = chatY + (this.narrowLayout ? 48 : 44);
        int defeatY = victoryY + (this.narrowLayout ? 48 : 44);
        int victoryCmdY = defeatY + (this.narrowLayout ? 48 : 44);
        int defeatCmdY = victoryCmdY + (this.narrowLayout ? 48 : 44);
        int scheduleY = defeatCmdY + (this.narrowLayout ? 48 : 44);
        int customFieldsY = scheduleY + 36;
        // Tuning is placed relative to scheduleY rather than customFieldsY so it leaves room for
        // the tick fields, which stack a second row 28 px lower in narrow layout.
        int tuningY = scheduleY + (this.narrowLayout ? 100 : 80);
        // Saves the current template with the full save first, which can rename its id, then steps
        // back; floorMod wraps index 0 to the last entry.
        this.addRenderableWidget(Button.builder(Component.literal("< Raid"), b -> {
            if (this.raidTypes.isEmpty()) {
                return;
            }
            persistSelectedFull();
            this.selectedIndex = Math.floorMod(this.selectedIndex - 1, this.raidTypes.size());
            refreshWidgets();
        }).bounds(x, navY, this.narrowLayout ? 86 : 74, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("Raid >"), b -> {
            if (this.raidTypes.isEmpty()) {
                return;
            }
            persistSelectedFull();
            // The index is non-negative here, so plain modulo suffices and wraps the last entry to
            // 0.
            this.selectedIndex = (this.selectedIndex + 1) % this.raidTypes.size();
            refreshWidgets();
        }).bounds(x + (this.narrowLayout ? 92 : 80), navY, this.narrowLayout ? 86 : 74, 20).build());

        // Creates, stores and reloads, then selects the last entry of the reloaded list.
        this.addRenderableWidget(Button.builder(Component.literal("New Raid"), b -> {
            DynamicRaidTypeManager.RaidTypeDefinition created = createNewRaid();
            DynamicRaidTypeManager.addOrReplace(created);
            requestServerReload();
            loadRaidTypes();
            this.selectedIndex = Math.max(0, this.raidTypes.size() - 1);
            refreshWidgets();
        }).bounds(x + (this.narrowLayout ? 184 : 160), navY, this.narrowLayout ? 96 : 102, 20).build());

        // onClose runs the full save before the screen closes.
        this.addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
            .bounds(x + innerWidth - (this.narrowLayout ? 72 : 86), navY, this.narrowLayout ? 72 : 86, 20).build());

        if (!this.raidTypes.isEmpty()) {
            DynamicRaidTypeManager.RaidTypeDefinition selected = getSelected();

            // The toggle goes through applyToSelected, which rebuilds the widgets so this label
            // shows the new state.
            this.addRenderableWidget(Button.builder(Component.literal(selected.enabled ? "Status: Enabled" : "Status: Disabled"), b -> applyToSelected(def -> def.enabled = !def.enabled))
                    .bounds(x, statusY, this.narrowLayout ? contentWidth : 140, 20).build());

            // The manager cycles the mode; the rebuild that follows shows or hides the tick fields
            // to match.
            this.addRenderableWidget(Button.builder(
                    Component.literal(DynamicRaidTypeManager.formatSpawnTimeModeLabel(selected)),
                    b -> applyToSelected(DynamicRaidTypeManager::cycleSpawnTimeMode))
                    .bounds(x, scheduleY, contentWidth, 20).build());

            boolean customSpawn = DynamicRaidTypeManager.SPAWN_CUSTOM.equals(DynamicRaidTypeManager.normalizeSpawnTimeMode(selected));
            this.spawnTimeStartField = new EditBox(this.font, x, customFieldsY, this.narrowLayout ? contentWidth : (contentWidth / 2) - 4, 20, Component.literal("Start tick"));
            this.spawnTimeStartField.setMaxLength(5);
            // Accepts up to five digits or an empty box, so a typed value never exceeds 99999;
            // parseWorldTimeTick clamps it, and an empty box keeps the stored tick.
            this.spawnTimeStartField.setFilter(value -> value.isEmpty() || value.matches("\\d{0,5}"));
            // The value is set before the responder is attached, so filling the box does not
            // trigger a save; the same order is used for every text box below.
            this.spawnTimeStartField.setValue(Integer.toString(selected.spawnTimeStart));
            this.spawnTimeStartField.visible = customSpawn;
            this.spawnTimeStartField.setResponder(v -> persistSelectedQuiet());
            this.addRenderableWidget(this.spawnTimeStartField);

            this.spawnTimeEndField = new EditBox(this.font, this.narrowLayout ? x : x + (contentWidth / 2) + 4, this.narrowLayout ? customFieldsY + 28 : customFieldsY, this.narrowLayout ? contentWidth : (contentWidth / 2) - 4, 20, Component.literal("End tick"));
            this.spawnTimeEndField.setMaxLength(5);
            this.spawnTimeEndField.setFilter(value -> value.isEmpty() || value.matches("\\d{0,5}"));
            this.spawnTimeEndField.setValue(Integer.toString(selected.spawnTimeEnd));
            this.spawnTimeEndField.visible = customSpawn;
            this.spawnTimeEndField.setResponder(v -> persistSelectedQuiet());
            this.addRenderableWidget(this.spawnTimeEndField);

            // Sends the force command with the id the template had when this button was built.
            this.addRenderableWidget(Button.builder(Component.literal("Test Raid"), b -> {
                if (this.minecraft != null && this.minecraft.player != null && this.minecraft.player.connection != null) {
                    this.minecraft.player.connection.sendCommand("minecoloniescustomraids force " + selected.id);
                }
            }).bounds(x, actionY, this.narrowLayout ? contentWidth : 128, 20).build());

            // On a successful removal the list is reloaded and the selection moves back one,
            // staying at 0 when the first template was deleted.
            this.addRenderableWidget(Button.builder(Component.literal("Delete"), b -> {
                if (DynamicRaidTypeManager.remove(selected.id)) {
                    requestServerReload();
                    loadRaidTypes();
                    this.selectedIndex = Math.max(0, this.selectedIndex - 1);
                    refreshWidgets();
                }
            }).bounds(this.narrowLayout ? x : x + 136, this.narrowLayout ? actionY + 24 : actionY, this.narrowLayout ? contentWidth : 116, 20).build());

            // The label shows the wave count; clicking saves fully first so the wave screen opens
            // with the current id and text, with this screen as its parent.
            int waveCount = DynamicRaidTypeManager.getWaveCount(selected);
            this.addRenderableWidget(Button.builder(Component.literal("Edit Waves... (" + waveCount + ")"), b -> {
                persistSelectedFull();
                if (this.minecraft != null) {
                    this.minecraft.setScreen(new WaveConfigScreen(this, selected.id));
                }
            }).bounds(x, wavesY, contentWidth, 20).build());

            // Limited to 64 characters; its text becomes displayName on every save and, on a full
            // save, the source of the id slug.
            this.raidNameField = new EditBox(this.font, x, nameY, contentWidth, 20, Component.literal("Raid Name"));
            this.raidNameField.setMaxLength(64);
            this.raidNameField.setValue(selected.displayName == null ? "" : selected.displayName);
            this.raidNameField.setResponder(v -> persistSelectedQuiet());
            this.addRenderableWidget(this.raidNameField);

            // Messages are limited to 200 characters and may use the placeholders listed in the
            // tooltip.
            this.chatMessageField = new EditBox(this.font, x, chatY, contentWidth, 20, Component.literal("Chat Message"));
            this.chatMessageField.setMaxLength(200);
            this.chatMessageField.setValue(selected.chatMessage == null ? "" : selected.chatMessage);
            this.chatMessageField.setResponder(v -> persistSelectedQuiet());
            this.addRenderableWidget(this.chatMessageField);

            this.victoryMessageField = new EditBox(this.font, x, victoryY, contentWidth, 20, Component.literal("Victory Message"));
            this.victoryMessageField.setMaxLength(200);
            this.victoryMessageField.setValue(selected.victoryMessage == null ? "" : selected.victoryMessage);
            this.victoryMessageField.setResponder(v -> persistSelectedQuiet());
            this.addRenderableWidget(this.victoryMessageField);

            this.defeatMessageField = new EditBox(this.font, x, defeatY, contentWidth, 20, Component.literal("Defeat Message"));
            this.defeatMessageField.setMaxLength(200);
            this.defeatMessageField.setValue(selected.defeatMessage == null ? "" : selected.defeatMessage);
            this.defeatMessageField.setResponder(v -> persistSelectedQuiet());
            this.addRenderableWidget(this.defeatMessageField);

            // A single-line box; formatMultilineCommands and parseMultilineCommands convert
            // between the stored command list and this text, limited to 500 characters.
            this.victoryCommandsField = new EditBox(this.font, x, victoryCmdY, contentWidth, 20, Component.literal("Victory Commands"));
            this.victoryCommandsField.setMaxLength(500);
            this.victoryCommandsField.setValue(DynamicRaidTypeManager.formatMultilineCommands(selected.victoryCommands));
            this.victoryCommandsField.setResponder(v -> persistSelectedQuiet());
            this.addRenderableWidget(this.victoryCommandsField);

            this.defeatCommandsField = new EditBox(this.font, x, defeatCmdY, contentWidth, 20, Component.literal("Defeat Commands"));
            this.defeatCommandsField.setMaxLength(500);
            this.defeatCommandsField.setValue(DynamicRaidTypeManager.formatMultilineCommands(selected.defeatCommands));
            this.defeatCommandsField.setResponder(v -> persistSelectedQuiet());
            this.addRenderableWidget(this.defeatCommandsField);

            // Level steps by 5 and is floored at 0, e.g. 3 becomes 0; Level + has no upper limit.
            this.addRenderableWidget(Button.builder(Component.literal("Level -"), b -> applyToSelected(def -> def.minColonyRaidLevel = Math.max(0, def.minColonyRaidLevel - 5)))
                    .bounds(x, tuningY, this.narrowLayout ? contentWidth : 106, 20).build());
            this.addRenderableWidget(Button.builder(Component.literal("Level +"), b -> applyToSelected(def -> def.minColonyRaidLevel += 5))
                    .bounds(this.narrowLayout ? x : x + 112, this.narrowLayout ? tuningY + 24 : tuningY, this.narrowLayout ? contentWidth : 106, 20).build());
            // Weight steps by 1 and never drops below 1.
            this.addRenderableWidget(Button.builder(Component.literal("Weight -"), b -> applyToSelected(def -> def.weight = Math.max(1, def.weight - 1)))
                    .bounds(x, this.narrowLayout ? tuningY + 64 : tuningY + 40, this.narrowLayout ? contentWidth : 106, 20).build());
            this.addRenderableWidget(Button.builder(Component.literal("Weight +"), b -> applyToSelected(def -> def.weight++))
                    .bounds(this.narrowLayout ? x : x + 112, this.narrowLayout ? tuningY + 88 : tuningY + 40, this.narrowLayout ? contentWidth : 106, 20).build());
        }
    }

    /**
     * Copies widget values into the selected definition, trimming text. Nothing is copied unless
     * the name and all three message boxes exist; the command and tick boxes are each checked on
     * their own.
     */
    private void flushTextFieldsFromUi() {
        DynamicRaidTypeManager.RaidTypeDefinition selected = getSelected();
        if (selected == null || this.raidNameField == null || this.chatMessageField == null
                || this.victoryMessageField == null || this.defeatMessageField == null) {
            return;
        }
        selected.displayName = this.raidNameField.getValue().trim();
        selected.chatMessage = this.chatMessageField.getValue().trim();
        selected.victoryMessage = this.victoryMessageField.getValue().trim();
        selected.defeatMessage = this.defeatMessageField.getValue().trim();
        if (this.victoryCommandsField != null) {
            selected.victoryCommands = DynamicRaidTypeManager.parseMultilineCommands(this.victoryCommandsField.getValue());
        }
        if (this.defeatCommandsField != null) {
            selected.defeatCommands = DynamicRaidTypeManager.parseMultilineCommands(this.defeatCommandsField.getValue());
        }
        if (this.spawnTimeStartField != null) {
            // A blank or unparsable tick keeps the stored value instead of resetting it.
            selected.spawnTimeStart = parseWorldTimeTick(this.spawnTimeStartField.getValue(), selected.spawnTimeStart);
        }
        if (this.spawnTimeEndField != null) {
            selected.spawnTimeEnd = parseWorldTimeTick(this.spawnTimeEndField.getValue(), selected.spawnTimeEnd);
        }
    }

    /**
     * Runs on every keystroke: saves and requests a reload but neither reloads the list nor
     * rebuilds widgets, so the box being typed in keeps its focus and cursor, and the id is left
     * unchanged.
     */
    private void persistSelectedQuiet() {
        DynamicRaidTypeManager.RaidTypeDefinition selected = getSelected();
        if (selected == null) {
            return;
        }
        flushTextFieldsFromUi();
        normalizeNativeRaidType(selected);
        DynamicRaidTypeManager.addOrReplace(selected);
        requestServerReload();
    }

    /**
     * Like the quiet save, but also derives a new id from the name and re-finds the template's
     * index after reloading; it needs the name box to exist.
     */
    private void persistSelectedFull() {
        DynamicRaidTypeManager.RaidTypeDefinition selected = getSelected();
        if (selected == null || this.raidNameField == null) {
            return;
        }
        flushTextFieldsFromUi();
        String oldId = selected.id;
        // E.g. "Night Stalkers!" slugs to "night_stalkers", and becomes "night_stalkers_1" if
        // another template already holds that id.
        String desiredId = resolveUniqueRaidId(slugifyRaidId(this.raidNameField.getValue()), oldId);
        if (!desiredId.equals(oldId)) {
            // Drops the entry stored under the old id before the definition takes its new one.
            DynamicRaidTypeManager.remove(oldId);
            selected.id = desiredId;
        }
        normalizeNativeRaidType(selected);
        DynamicRaidTypeManager.addOrReplace(selected);
        requestServerReload();
        loadRaidTypes();
        // The reloaded list may be in a different order, so the index is found again by id; if no
        // match, the previous index is kept.
        for (int i = 0; i < this.raidTypes.size(); i++) {
            if (this.raidTypes.get(i).id.equals(selected.id)) {
                this.selectedIndex = i;
                break;
            }
        }
    }

    /**
     * Returns null for an empty list, otherwise wraps selectedIndex in place and returns that
     * entry.
     */
    private DynamicRaidTypeManager.RaidTypeDefinition getSelected() {
        if (this.raidTypes.isEmpty()) {
            return null;
        }
        this.selectedIndex = Math.floorMod(this.selectedIndex, this.raidTypes.size());
        return this.raidTypes.get(this.selectedIndex);
    }

    /**
     * Flushing before the mutation keeps typed text from being lost when the widgets are rebuilt
     * at the end; then it normalizes, stores, requests a reload and reloads the list.
     */
    private void applyToSelected(Consumer<DynamicRaidTypeManager.RaidTypeDefinition> mutator) {
        DynamicRaidTypeManager.RaidTypeDefinition selected = getSelected();
        if (selected == null) {
            return;
        }
        flushTextFieldsFromUi();
        mutator.accept(selected);
        normalizeNativeRaidType(selected);
        DynamicRaidTypeManager.addOrReplace(selected);
        requestServerReload();
        loadRaidTypes();
        refreshWidgets();
    }

    private DynamicRaidTypeManager.RaidTypeDefinition createNewRaid() {
        // Numbers the default name from the list size, e.g. with 3 templates it is "Custom Raid
        // 4", slug "custom_raid_4", suffixed if that id is taken.
        int next = this.raidTypes.size() + 1;
        DynamicRaidTypeManager.RaidTypeDefinition def = new DynamicRaidTypeManager.RaidTypeDefinition();
        def.displayName = "Custom Raid " + next;
        def.id = resolveUniqueRaidId(slugifyRaidId(def.displayName), null);
        def.enabled = true;
        def.spawnTimeMode = DynamicRaidTypeManager.SPAWN_NIGHT_ONLY;
        def.spawnTimeStart = 0;
        def.spawnTimeEnd = 12000;
        def.minColonyRaidLevel = 75;
        def.weight = 5;
        def.minecoloniesRaidType = "none";
        def.chatMessage = "Raid incoming: {raid}!";
        def.victoryMessage = "{title} has been defeated!";
        def.defeatMessage = "{title} has breached your colony!";
        def.waves = new ArrayList<>();
        def.waves.add(DynamicRaidTypeManager.createDefaultWave());
        return def;
    }

    /**
     * Trims the text, parses it and clamps it with clampWorldTimeTick; null, blank or non-numeric
     * text returns the fallback.
     */
    private int parseWorldTimeTick(String value, int fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return DynamicRaidTypeManager.clampWorldTimeTick(Integer.parseInt(value.trim()));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Lowercases with the root locale and keeps letters and digits, including non-ASCII ones. E.g.
     * "  Ghast Attack #2 " becomes "ghast_attack_2": the space and the "#" after it collapse into
     * a single underscore.
     */
    private String slugifyRaidId(String input) {
        if (input == null) {
            return "";
        }

        String normalized = input.trim().toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        boolean lastWasUnderscore = false;

        // Collapse every run of non-alphanumeric characters into a single underscore
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                builder.append(ch);
                lastWasUnderscore = false;
            } else if (!lastWasUnderscore) {
                builder.append('_');
                lastWasUnderscore = true;
            }
        }

        // Strips leading and trailing underscores, so "!!boss!!" gives "boss"; input with no
        // letters or digits ends up blank and yields "custom_raid".
        String slug = builder.toString().replaceAll("^_+|_+$", "");
        return slug.isBlank() ? "custom_raid" : slug;
    }

    /**
     * Tries the base, then base_1, base_2 and so on, asking the manager for each id. An id equal
     * to currentId, ignoring case, is accepted, so a template keeps its own id; with a null
     * currentId only free ids are accepted.
     */
    private String resolveUniqueRaidId(String baseId, String currentId) {
        String normalizedBase = baseId == null || baseId.isBlank() ? "custom_raid" : baseId.trim().toLowerCase(Locale.ROOT);
        String candidate = normalizedBase;
        int suffix = 0;

        // Append an increasing numeric suffix until the id is free or already belongs to this raid
        while (true) {
            DynamicRaidTypeManager.RaidTypeDefinition existing = DynamicRaidTypeManager.getById(candidate);
            if (existing == null || candidate.equalsIgnoreCase(currentId)) {
                return candidate;
            }
            suffix++;
            candidate = normalizedBase + "_" + suffix;
        }
    }

    /**
     * Returns the alphabetically first registered entity id, or "minecraft:zombie" when the
     * registry yields none.
     */
    private String firstEntity() {
        List<String> entities = getAllEntities();
        if (!entities.isEmpty()) {
            return entities.get(0);
        }
        return "minecraft:zombie";
    }

    /**
     * Collects every entity type id from the registry as "namespace:path" strings, sorted
     * alphabetically.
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
     * Does nothing when there is no player or connection; otherwise sends the reload command
     * without a leading slash.
     */
    private void requestServerReload() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.connection != null) {
            mc.player.connection.sendCommand("minecoloniescustomraids reload");
        }
    }

    @Override
    public void onClose() {
        persistSelectedFull();
        super.onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Empty: render draws the background itself, under the panel. Screen.render calls this
        // after the panel fills, where a second layer would darken the panel.
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(guiGraphics);

        this.panelWidth = getPanelWidth();
        this.panelHeight = getPanelHeight();
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;
        this.narrowLayout = isNarrowLayout(this.panelWidth);

        int innerLeft = this.panelX + PAGE_PADDING;
        int innerRight = this.panelX + this.panelWidth - PAGE_PADDING;
        int viewportTop = this.panelY + PAGE_PADDING;
        int viewportBottom = this.panelY + this.panelHeight - PAGE_PADDING;

        guiGraphics.fill(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY + this.panelHeight, 0xCC0A0A0A);
        guiGraphics.fill(this.panelX + 1, this.panelY + 1, this.panelX + this.panelWidth - 1, this.panelY + this.panelHeight - 1, 0xCC10161D);
        // Header strip across the top 35 px of the panel interior.
        guiGraphics.fill(this.panelX + 1, this.panelY + 1, this.panelX + this.panelWidth - 1, this.panelY + 36, 0xCC1D2A3A);

        guiGraphics.fill(innerLeft, viewportTop, innerRight, viewportBottom, 0x66131A22);
        drawScrollBar(guiGraphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);

        guiGraphics.enableScissor(innerLeft, viewportTop, innerRight, viewportBottom);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderPanelLabels(guiGraphics, innerLeft, innerRight, viewportTop, viewportBottom, mouseX, mouseY);
        guiGraphics.disableScissor();
    }

    /**
     * Draws the static header, the summary lines and every section label. Its y offsets repeat
     * those of refreshWidgets and must stay in step with them, or labels drift away from their
     * widgets.
     */
    private void renderPanelLabels(GuiGraphics guiGraphics, int innerLeft, int innerRight, int viewportTop, int viewportBottom, int mouseX, int mouseY) {
        int pageTop = viewportTop - this.contentScroll;
        guiGraphics.drawString(this.font, "MineColonies Custom Raids", innerLeft, pageTop, 0xFFF6D58B, false);
        guiGraphics.drawString(this.font, "Edit raid settings: mob composition, rename, tune level/weight, test.", innerLeft, pageTop + LINE_HEIGHT + 2, 0xFFB8C7D9, false);

        DynamicRaidTypeManager.RaidTypeDefinition selected = getSelected();
        if (selected != null) {
            boolean narrow = this.narrowLayout;
            int navY = pageTop + 116;
            int statusY = navY + 48;
            int actionY = statusY + (narrow ? 72 : 52);

            int wavesY = actionY + (narrow ? 64 : 44);
            int nameY = wavesY + 36;
            int messagesHeaderY = nameY + 36;
            // 28 in narrow layout and 22 in wide, the same values refreshWidgets uses.
            int chatY = messagesHeaderY + (narrow ? LINE_HEIGHT * 2 : LINE_HEIGHT + 8);
            int victoryY = chatY + (narrow ? 48 : 44);
            int defeatY = victoryY + (narrow ? 48 : 44);
            int victoryCmdY = defeatY + (narrow ? 48 : 44);
            int defeatCmdY = victoryCmdY + (narrow ? 48 : 44);
            int scheduleY = defeatCmdY + (narrow ? 48 : 44);
            int customFieldsY = scheduleY + 36;
            int tuningY = scheduleY + (narrow ? 100 : 80);

            String composition = DynamicRaidTypeManager.formatCompositionSummary(selected);
            int waveCount = DynamicRaidTypeManager.getWaveCount(selected);
            // Summary lines sit at fixed offsets 42, 56 and 70 under the page top, above the
            // navigation row at 116.
            guiGraphics.drawString(this.font, "Selected Raid: " + selected.displayName, innerLeft, pageTop + 42, 0xFFFFFFFF, false);
            guiGraphics.drawString(this.font, "Waves: " + waveCount + " | Composition: " + composition + " | " + (selected.enabled ? "Enabled" : "Disabled")
                + " | " + DynamicRaidTypeManager.formatSpawnTimeModeLabel(selected), innerLeft, pageTop + 56, 0xFFD9EFFC, false);
            guiGraphics.drawString(this.font, "Min Colony Level: " + selected.minColonyRaidLevel + " | Weight: " + selected.weight
                + " | Native: " + (selected.minecoloniesRaidType == null ? "none" : selected.minecoloniesRaidType), innerLeft, pageTop + 70, 0xFFC7FFC7, false);

            drawInfoLabel(guiGraphics, "Navigation", "Switch between raid templates and create new ones.", innerLeft, navY - 12, mouseX, mouseY);
            drawInfoLabel(guiGraphics, "Raid Status", "Enable or disable this raid template.", innerLeft, statusY - 12, mouseX, mouseY);
            drawInfoLabel(guiGraphics, "Spawn Schedule", List.of(
                "Click to cycle: Night only, Day only, Day & night, or Custom.",
                "World time ticks are 0-23999 per day (0 = sunrise, 6000 = noon, 13000 = night).",
                "Custom: inclusive start/end ticks. If start > end, the window wraps past midnight.",
                "Example: 1800 to 2500 = early morning only."
            ), innerLeft, scheduleY - 12, mouseX, mouseY);
            if (DynamicRaidTypeManager.SPAWN_CUSTOM.equals(DynamicRaidTypeManager.normalizeSpawnTimeMode(selected))) {
                guiGraphics.drawString(this.font, "Start tick", innerLeft, customFieldsY - 12, 0xFF90A8C0, false);
                guiGraphics.drawString(this.font, "End tick", narrow ? innerLeft : innerLeft + ((innerRight - innerLeft) / 2) + 4,
                    (narrow ? customFieldsY + 28 : customFieldsY) - 12, 0xFF90A8C0, false);
            }
            drawInfoLabel(guiGraphics, "Testing / Delete", "Test this raid now or remove the template.", innerLeft, actionY - 12, mouseX, mouseY);
            drawInfoLabel(guiGraphics, "Raid Waves", "Configure multi-wave composition, advance rules, and per-wave end hooks.", innerLeft, wavesY - 12, mouseX, mouseY);
            drawInfoLabel(guiGraphics, "Raid Name", "Display name shown in UI and notifications.", innerLeft, nameY - 12, mouseX, mouseY);
            // Unlike the other labels this header sits at messagesHeaderY itself, 22 or 28 px
            // above the chat box.
            drawInfoLabel(guiGraphics, "Message Placeholders", RAID_MESSAGE_PLACEHOLDER_TOOLTIP, innerLeft, messagesHeaderY, mouseX, mouseY);
            drawInfoLabel(guiGraphics, "Chat Alert", "Broadcast to all players when this raid begins.", innerLeft, chatY - 12, mouseX, mouseY);
            drawInfoLabel(guiGraphics, "Victory Message", "Sent when the final wave is cleared.", innerLeft, victoryY - 12, mouseX, mouseY);
            drawInfoLabel(guiGraphics, "Defeat Message", "Sent when all guards and citizens are dead and a raid mob is within 16 blocks of the town hall.", innerLeft, defeatY - 12, mouseX, mouseY);
            drawInfoLabel(guiGraphics, "Victory Commands", "One command per line when the raid is won.", innerLeft, victoryCmdY - 12, mouseX, mouseY);
            drawInfoLabel(guiGraphics, "Defeat Commands", "One command per line when the raid is lost.", innerLeft, defeatCmdY - 12, mouseX, mouseY);
            drawInfoLabel(guiGraphics, "Level: " + selected.minColonyRaidLevel, "Minimum colony raid level required for this raid.", innerLeft, tuningY - 12, mouseX, mouseY);
            // The weight label sits 12 px above the weight buttons: +28 against +40 in wide
            // layout, +52 against +64 in narrow.
            drawInfoLabel(guiGraphics, "Weight: " + selected.weight, "Selection chance weight when multiple raids are eligible.", innerLeft, tuningY + (narrow ? 52 : 28), mouseX, mouseY);

            // Hint shown only while more content lies below the viewport.
            if (this.contentScroll < this.maxContentScroll) {
                guiGraphics.drawString(this.font, "Scroll for more", innerRight - 90, viewportBottom - LINE_HEIGHT + 4, 0xFF90A8C0, false);
            }
        } else {
            // With no templates only this hint and the navigation buttons appear.
            guiGraphics.drawString(this.font, "No raid types found. Click New Raid to create your first template.", innerLeft, pageTop + 54, 0xFFFFB3B3, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets scrolled past the viewport are only clipped from view, so a click above or below
        // it must not reach them.
        if (mouseY < this.panelY + PAGE_PADDING || mouseY >= this.panelY + this.panelHeight - PAGE_PADDING) {
            return false;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.maxContentScroll > 0) {
            int step = scrollY > 0 ? -24 : 24;
            int newScroll = Math.max(0, Math.min(this.maxContentScroll, this.contentScroll + step));
            if (newScroll != this.contentScroll) {
                this.contentScroll = newScroll;
                refreshWidgets();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int getPanelWidth() {
        // On a screen narrower than 312 px the panel stays 300 wide and panelX becomes negative.
        return Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, this.width - 12));
    }

    private int getPanelHeight() {
        return Math.min(MAX_PANEL_HEIGHT, Math.max(MIN_PANEL_HEIGHT, this.height - 12));
    }

    private boolean isNarrowLayout(int panelWidth) {
        // A panel under 520 px corresponds to a screen narrower than 532 px.
        return panelWidth < 520;
    }

    // Total scrollable page height for the given layout, used to compute the scroll range
    private int calculatePageHeight(boolean narrowLayout) {
        int height = 0;
        height += 202;
        height += narrowLayout ? 72 : 52;
        height += 36;
        height += narrowLayout ? 96 : 66;
        height += narrowLayout ? 48 : 44;
        height += narrowLayout ? 48 : 44;
        height += narrowLayout ? 48 : 44;
        height += narrowLayout ? 48 : 44;
        height += narrowLayout ? 108 : 80;
        height += narrowLayout ? 118 : 52;
        height += 128;
        // Totals are 792 px in wide layout and 952 px in narrow layout.
        return height;
    }

    // Forces the native MineColonies raid type to "none"; returns true if the definition was changed
    private boolean normalizeNativeRaidType(DynamicRaidTypeManager.RaidTypeDefinition def) {
        if (def == null) {
            return false;
        }
        if (!"none".equalsIgnoreCase(def.minecoloniesRaidType)) {
            def.minecoloniesRaidType = "none";
            return true;
        }
        if (def.minecoloniesRaidType == null) {
            def.minecoloniesRaidType = "none";
            return true;
        }
        return false;
    }

    /**
     * Wraps a single tooltip string into a one-line list.
     */
    private void drawInfoLabel(GuiGraphics guiGraphics, String label, String tooltip, int x, int y, int mouseX, int mouseY) {
        drawInfoLabel(guiGraphics, label, List.of(tooltip), x, y, mouseX, mouseY);
    }

    /**
     * Draws the label, then an "[i]" icon 4 px to its right. The hover box extends 1 px around the
     * icon and down to one line height; when it is hit, each line becomes a formatted sequence for
     * the tooltip.
     */
    private void drawInfoLabel(GuiGraphics guiGraphics, String label, List<String> tooltipLines, int x, int y, int mouseX, int mouseY) {
        guiGraphics.drawString(this.font, label, x, y, 0xFFE8F3FF, false);
        String icon = "[i]";
        int iconX = x + this.font.width(label) + 4;
        guiGraphics.drawString(this.font, icon, iconX, y, 0xFF8FC5FF, false);
        int iconWidth = this.font.width(icon);
        boolean hovered = mouseX >= iconX - 1 && mouseX <= iconX + iconWidth + 1 && mouseY >= y - 1 && mouseY <= y + LINE_HEIGHT;
        if (hovered && !tooltipLines.isEmpty()) {
            List<FormattedCharSequence> tooltip = new ArrayList<>(tooltipLines.size());
            for (String line : tooltipLines) {
                tooltip.add(Component.literal(line).getVisualOrderText());
            }
            guiGraphics.renderTooltip(this.font, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Draws nothing when the page fits. The thumb height follows the visible share: with a 476 px
     * track and a maximum scroll of 316 it is 476 * 476 / 792 = 286, leaving a 190 px travel
     * range, and it is never shorter than 18.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int panelX, int panelY, int panelWidth, int panelHeight) {
        if (this.maxContentScroll <= 0) {
            return;
        }
        int trackX = panelX + panelWidth - 7;
        int trackY = panelY + PAGE_PADDING;
        int trackHeight = (panelY + panelHeight - PAGE_PADDING) - trackY;
        guiGraphics.fill(trackX, trackY, trackX + 3, trackY + trackHeight, 0x66000000);
        int thumbHeight = Math.max(18, trackHeight * trackHeight / (trackHeight + this.maxContentScroll));
        int thumbRange = Math.max(1, trackHeight - thumbHeight);
        // The guard at the top keeps maxContentScroll positive; at full scroll the thumb reaches
        // trackY plus thumbRange.
        int thumbY = trackY + (this.contentScroll * thumbRange / this.maxContentScroll);
        guiGraphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbHeight, 0xFF8FB4D6);
    }
}
