package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's CommandSourceStack: who runs a command, where, at which permission
 * level, and where its feedback goes.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.entity = entity;
    }

    public CommandSourceStack withPermission(int permission) {
        return new CommandSourceStack(source, position, level, permission, entity);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(source, position, level, permission, entity);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(source, position, level, permission, entity);
    }

    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(source, position, level, permission, entity);
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The player behind this source, or null for the console and other sources. */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /**
     * allowLogging is ignored and the message always reaches the source, unlike Minecraft, which
     * sends it only when the source accepts success output and, with logging on, also tells
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        source.sendSystemMessage(message);
    }
}
