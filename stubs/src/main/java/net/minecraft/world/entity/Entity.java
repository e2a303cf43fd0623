package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's Entity: a position, an id and whether it was removed. */
public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public double distanceToSqr(double px, double py, double pz) {
        final double dx = x - px;
        final double dy = y - py;
        final double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Only removal counts here, while Minecraft's living entities are also dead at zero health.
     */
    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Removes the entity from its level without a death. */
    public void discard() {
        removed = true;
    }

    /**
     * Sets the same flag as discard here, so no death or damage runs as it does in Minecraft.
     */
    public void kill() {
        removed = true;
    }
}
