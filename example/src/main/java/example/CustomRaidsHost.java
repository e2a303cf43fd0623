/*
 * Builds a minimal host around the mod and drives it from a single tick thread. Setup runs in a
 * fixed order: game paths and dist first, then the mod with its registry and setup events, then
 * server, colony, player and command registration. A daemon thread turns standard-input lines into
 * queued work. The main loop drains that queue, ticks the server, posts a client tick, echoes new
 * player messages and sleeps out the rest of each 50 ms tick. Every command therefore runs on the
 * main thread.
 */
package example;

import com.example.customraids.CustomRaidsMod;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The start: a short example that does the host's part for the mod and no more. It loads the mod
 * as NeoForge would, runs a server with one MineColonies colony and one player in it, ticks it 20
 * times a second and runs each line of standard input as a console command between ticks. With
 * the argument {@code client} it also plays the client and prints the raid config screen. Any
 * other argument names the game directory (default {@code run}).
 */
public final class CustomRaidsHost {
    private CustomRaidsHost() {
    }

    public static void main(String[] args) throws InterruptedException {
        final boolean client = List.of(args).contains("client");
        // The game directory is the first argument other than "client": args {"client","mygame"}
        // give mygame, and {"client"} alone gives run. It must be set before the mod is
        // constructed, because the mod resolves its config paths from it.
        FMLPaths.loadAbsolutePaths(Path.of(List.of(args).stream().filter(arg -> !arg.equals("client")).findFirst().orElse("run")));
        if (client) {
            FMLEnvironment.dist = Dist.CLIENT;
        }

        final IEventBus modBus = BusBuilder.builder().build();
        final ModContainer container = new ModContainer(CustomRaidsMod.MOD_ID);
        new CustomRaidsMod(modBus, container);
        // Only the MineColonies colony event type registry is posted, which is where the mod
        // registers its raid event types.
        modBus.post(new RegisterEvent(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecolonies", "colonyeventtypes"))));
        modBus.post(new FMLCommonSetupEvent());

        final MinecraftServer server = new MinecraftServer();
        final ServerLevel overworld = server.overworld();
        // Colony 1 sits at 0,64,0 with radius 64 and raid level 100, and the player stands at its
        // center.
        ColonyManager.INSTANCE.addColony(new Colony(1, overworld, new BlockPos(0, 64, 0), 64))
                .getRaiderManager().setColonyRaidLevel(100);
        final ServerPlayer player = new ServerPlayer(overworld, "Steve");
        player.setPos(0.5, 64, 0.5);
        overworld.addNewPlayer(player);
        // Posted on the game bus so the mod's commands join the server dispatcher before any
        // queued command runs.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));

        // Work for the tick thread: console lines, and the lines the local player's connection sends.
        final BlockingQueue<Runnable> pending = new LinkedBlockingQueue<>();
        if (client) {
            final Minecraft minecraft = Minecraft.getInstance();
            modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
            // Lines the client connection sends are queued and run with the player's command
            // source, so they execute on the tick thread like console input.
            minecraft.player = new LocalPlayer(new ClientPacketListener(line -> pending.add(
                    () -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line))));
            // orElseThrow fails if no config screen factory was registered; the parent screen
            // passed is null.
            minecraft.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null));
            final GuiGraphics graphics = new GuiGraphics();
            // One render at 0,0 with no partial tick; the text it records is then printed in place
            // of a window.
            minecraft.screen.render(graphics, 0, 0, 0f);
            graphics.drawnText().forEach(text -> System.out.println("[screen] " + text));
        }

        // A one-element array lets the lambda set the flag; only queued work writes it, and that
        // work runs on this thread.
        final boolean[] inputEnded = {false};
        final Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    final String command = line;
                    pending.add(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
                }
            } catch (IOException ex) {
                System.err.println("Standard input failed: " + ex.getMessage());
            }
            // Queued after every line read, and also after a read failure, so all earlier commands
            // run before the loop stops.
            pending.add(() -> inputEnded[0] = true);
        });
        // Daemon, so a reader still blocked in readLine does not keep the JVM alive once main
        // returns.
        reader.setDaemon(true);
        reader.start();

        int messagesShown = 0;
        while (!inputEnded[0]) {
            final long tickStart = System.currentTimeMillis();
            for (Runnable work = pending.poll(); work != null && !inputEnded[0]; work = pending.poll()) {
                work.run();
            }
            // The server may keep working while under 50 ms since the tick began: true at 30 ms,
            // false at 55 ms.
            server.tickServer(() -> System.currentTimeMillis() - tickStart < 50);
            if (client) {
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            }
            final List<Component> messages = player.getSystemMessages();
            // messagesShown survives across ticks, so each message in the growing list is printed
            // exactly once.
            for (; messagesShown < messages.size(); messagesShown++) {
                System.out.println("<to " + player.getScoreboardName() + "> " + messages.get(messagesShown).getString());
            }
            // Sleeps out the rest of the tick: 12 ms of work gives a 38 ms sleep. Math.max turns
            // an overrun into 0, because Thread.sleep rejects a negative value.
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - tickStart)));
        }
    }
}
