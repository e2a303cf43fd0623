/*
 * Declares only four of IColony's members.
 */
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.managers.interfaces.IRaiderManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Stand-in for MineColonies' IColony. */
public interface IColony {
    int getID();

    BlockPos getCenter();

    boolean isCoordInColony(Level level, BlockPos pos);

    IRaiderManager getRaiderManager();
}
