package com.example.customraids.client;

import com.example.customraids.TestServer;
import com.example.customraids.config.DynamicRaidTypeManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * The client as the screen tests need it: the mod loaded on the client, a player whose command
 * lines are kept and run on a server as Steve on its next tick, as in a world, and a player's
 * hands; each hand's action is followed by that tick.
 */
final class ScreenDriver {
    static final Minecraft MC = Minecraft.getInstance();
    static final List<String> SENT = new ArrayList<>();
    private static final List<String> QUEUED = new ArrayList<>();
    static final TestServer HOST;

    static {
        FMLEnvironment.dist = Dist.CLIENT;
        HOST = new TestServer();
    }

    private ScreenDriver() {
    }

    /** A player in a world, no screen, nothing sent, and a fresh raid file holding the default zombie_raid. */
    static void reset() throws IOException {
        MC.player = new LocalPlayer(new ClientPacketListener(line -> {
            SENT.add(line);
            QUEUED.add(line);
        }));
        MC.setScreen(null);
        Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("mccustomraids-raids.json"));
        DynamicRaidTypeManager.reload();
        SENT.clear();
        QUEUED.clear();
    }

    /** The server's next tick: it runs the lines sent since the last one. */
    private static void nextTick() {
        final List<String> lines = new ArrayList<>(QUEUED);
        QUEUED.clear();
        lines.forEach(line -> HOST.runAs(HOST.player, line));
    }

    /** The mod list's Config button. */
    static void openFromModList() {
        MC.setScreen(TestServer.CONTAINER.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(TestServer.CONTAINER, null));
    }

    static <T extends AbstractWidget> List<T> widgets(Class<T> type, String message) {
        final List<T> found = new ArrayList<>();
        MC.screen.children().stream().filter(type::isInstance).map(type::cast)
                .filter(w -> w.getMessage().getString().equals(message)).forEach(found::add);
        return found;
    }

    static void press(String label) {
        widgets(Button.class, label).get(0).onPress();
        nextTick();
    }

    /** Clicks the box, clears it in one stroke (select all, delete) and types the text. */
    static void retype(String label, String text) {
        final EditBox box = widgets(EditBox.class, label).get(0);
        MC.screen.setFocused(box);
        box.setValue("");
        box.insertText(text);
        nextTick();
    }

    static void pressEnter() {
        MC.screen.keyPressed(257, 0, 0);
        nextTick();
    }

    /** The raid as the file holds it now, read beside the manager, whose objects a reload swaps. */
    static DynamicRaidTypeManager.RaidTypeDefinition saved(String id) {
        try (Reader reader = Files.newBufferedReader(FMLPaths.CONFIGDIR.get().resolve("mccustomraids-raids.json"))) {
            for (JsonElement raid : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("raidTypes")) {
                if (id.equals(raid.getAsJsonObject().get("id").getAsString())) {
                    return new Gson().fromJson(raid, DynamicRaidTypeManager.RaidTypeDefinition.class);
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
