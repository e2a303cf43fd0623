package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's ServerPlayer: keeps the system messages and boss bars sent to it. */
public class ServerPlayer extends Player implements CommandSource {
    private final String name;
    private final List<Component> systemMessages = new ArrayList<>();
    final Set<ServerBossEvent> bossEvents = new LinkedHashSet<>();

    public ServerPlayer(ServerLevel level, String name) {
        super(level);
        this.name = name;
    }

    public String getScoreboardName() {
        return name;
    }

    @Override
    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    public List<Component> getSystemMessages() {
        return systemMessages;
    }

    /** The boss bars this player is shown now. */
    public Set<ServerBossEvent> getBossEvents() {
        return bossEvents;
    }

    /** The player's own command source, as an operator of level 4 in a world with cheats on. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, new Vec3(getX(), getY(), getZ()), (ServerLevel) level(), 4, this);
    }
}
