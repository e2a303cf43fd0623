package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.managers.RaidManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Stand-in for MineColonies' Colony: an id, a town hall centre and a claim radius in one level. */
public class Colony implements IColony {
    private final int id;
    private final Level world;
    private final BlockPos center;
    private final int claimRadius;
    private final RaidManager raiderManager = new RaidManager();

    public Colony(int id, Level world, BlockPos center, int claimRadius) {
        this.id = id;
        this.world = world;
        this.center = center;
        this.claimRadius = claimRadius;
    }

    @Override
    public int getID() {
        return id;
    }

    public Level getWorld() {
        return world;
    }

    @Override
    public BlockPos getCenter() {
        return center;
    }

    /** The claim is a column: horizontal distance from the centre within the radius, any height. */
    @Override
    public boolean isCoordInColony(Level level, BlockPos pos) {
        final long dx = pos.getX() - center.getX();
        final long dz = pos.getZ() - center.getZ();
        return level == world && dx * dx + dz * dz <= (long) claimRadius * claimRadius;
    }

    @Override
    public RaidManager getRaiderManager() {
        return raiderManager;
    }
}
