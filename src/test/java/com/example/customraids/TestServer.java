package com.example.customraids;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Plays the host for the tests as the start does: the mod is constructed once per test JVM (its
 * listeners stay on the game bus), and each TestServer is a new server whose overworld has colony
 * 1 at 0,64,0 (radius 64, raid level 100) with the player Steve at its center.
 */
public final class TestServer {
    public static final Path GAME_DIR;
    public static final IEventBus MOD_BUS = BusBuilder.builder().build();
    public static final ModContainer CONTAINER = new ModContainer(CustomRaidsMod.MOD_ID);
    private static boolean modLoaded;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("game");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        FMLPaths.loadAbsolutePaths(GAME_DIR);
    }

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.overworld();
    public final Colony colony;
    public final ServerPlayer player = new ServerPlayer(level, "Steve");

    public TestServer() {
        loadMod();
        colony = ColonyManager.INSTANCE.addColony(new Colony(1, level, new BlockPos(0, 64, 0), 64));
        colony.getRaiderManager().setColonyRaidLevel(100);
        player.setPos(0.5, 64, 0.5);
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    /** Writes the common config before the mod binds it; only the first call in a JVM counts. */
    public static void writeCommonConfig(String keys) {
        try {
            Files.createDirectories(FMLPaths.CONFIGDIR.get());
            Files.writeString(FMLPaths.CONFIGDIR.get().resolve("mccustomraids-common.toml"), "[\"Custom Raid Settings\"]\n" + keys);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static void loadMod() {
        if (!modLoaded) {
            modLoaded = true;
            new CustomRaidsMod(MOD_BUS, CONTAINER);
        }
    }

    /** Runs a line as the console at permission 4 and returns its feedback, one line each. */
    public String run(String line) {
        final List<String> feedback = new ArrayList<>();
        server.getCommands().performPrefixedCommand(
                new CommandSourceStack(message -> feedback.add(message.getString()), Vec3.atCenterOf(BlockPos.containing(0, 64, 0)), level, 4, null),
                line);
        return String.join("\n", feedback);
    }

    /** Runs a line as the player and returns what was sent to the player meanwhile. */
    public String runAs(ServerPlayer who, String line) {
        final int before = who.getSystemMessages().size();
        server.getCommands().performPrefixedCommand(who.createCommandSourceStack(), line);
        return messagesSince(who, before);
    }

    /** Raid starts are announced to every player of the level. */
    public long raidsBegun() {
        return player.getSystemMessages().stream().filter(message -> message.getString().contains("has begun")).count();
    }

    public static String messagesSince(ServerPlayer who, int from) {
        final List<Component> messages = who.getSystemMessages();
        return String.join("\n", messages.subList(from, messages.size()).stream().map(Component::getString).toList());
    }

    /** Twenty ticks a second, so each call reaches the mod's once-a-second work exactly n times. */
    public void seconds(int n) {
        for (int i = 0; i < n * 20; i++) {
            server.tickServer(() -> true);
        }
    }

    public ServerPlayer addPlayer(String name, double x, double z) {
        final ServerPlayer other = new ServerPlayer(level, name);
        other.setPos(x, 64, z);
        level.addNewPlayer(other);
        return other;
    }
}
