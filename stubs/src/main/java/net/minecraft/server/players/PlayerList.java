package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Minecraft's PlayerList: the players of all the server's levels. */
public class PlayerList {
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Builds a new list from all levels on each call, where Minecraft returns the list it keeps.
     */
    public List<ServerPlayer> getPlayers() {
        final List<ServerPlayer> players = new ArrayList<>();
        server.getAllLevels().forEach(level -> players.addAll(level.players()));
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : getPlayers()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }
}
