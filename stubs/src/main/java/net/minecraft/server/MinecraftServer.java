package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Stand-in for Minecraft's MinecraftServer: the overworld and the levels the host adds, their players and the command dispatcher. */
public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ServerLevel overworld = new ServerLevel(this);
    private final List<ServerLevel> levels = new ArrayList<>(List.of(overworld));
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    /** Another dimension, as the real server makes one for each the world has. */
    public ServerLevel addLevel() {
        final ServerLevel level = new ServerLevel(this);
        levels.add(level);
        return level;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console: permission 4, at the world origin. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, new Vec3(0, 0, 0), overworld, 4, null);
    }

    /** One server tick: the levels tick, then ServerTickEvent.Post goes out as NeoForge posts it. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        levels.forEach(level -> level.tick(hasTimeLeft));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }
}
