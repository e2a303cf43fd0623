package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's LookControl: remembers the point the mob wants to look at. */
public class LookControl {
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    /**
     * Aims at the entity's feet and drops both turn limits, while Minecraft aims at a living
     * target's eyes and keeps the limits.
     */
    public void setLookAt(Entity entity, float deltaYaw, float deltaPitch) {
        setLookAt(entity.getX(), entity.getY(), entity.getZ(), deltaYaw, deltaPitch);
    }

    public void setLookAt(double x, double y, double z, float deltaYaw, float deltaPitch) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }
}
