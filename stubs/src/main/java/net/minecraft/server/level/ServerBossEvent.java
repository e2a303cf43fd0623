package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** Stand-in for Minecraft's ServerBossEvent: a boss bar, its visibility and the players shown it. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The player is shown the bar, as the real one sends it to the player's client. */
    public void addPlayer(ServerPlayer player) {
        players.add(player);
        player.bossEvents.add(this);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        player.bossEvents.remove(this);
    }

    public void removeAllPlayers() {
        players.forEach(player -> player.bossEvents.remove(this));
        players.clear();
    }
}
