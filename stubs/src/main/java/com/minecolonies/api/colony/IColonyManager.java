package com.minecolonies.api.colony;

import com.minecolonies.core.colony.ColonyManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Stand-in for MineColonies' IColonyManager: finds the colonies of a level. */
public interface IColonyManager {
    static IColonyManager getInstance() {
        return ColonyManager.INSTANCE;
    }

    List<IColony> getColonies(Level level);

    /** Null when the level has no colony with this id. */
    IColony getColonyByWorld(int id, Level level);

    /** The colony owning pos, else the nearest one in the level; null when it has none. */
    IColony getClosestColony(Level level, BlockPos pos);
}
