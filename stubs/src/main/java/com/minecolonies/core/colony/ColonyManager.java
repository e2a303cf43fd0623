/*
 * Holds the colonies the host adds, by level; getClosestColony prefers one whose claim holds the
 * position, else the nearest centre.
 */
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Stand-in for MineColonies' ColonyManager: the colonies of each level, as the host adds them. */
public class ColonyManager implements IColonyManager {
    public static final ColonyManager INSTANCE = new ColonyManager();

    private final Map<Level, List<IColony>> colonies = new HashMap<>();

    public Colony addColony(Colony colony) {
        colonies.computeIfAbsent(colony.getWorld(), level -> new ArrayList<>()).add(colony);
        return colony;
    }

    @Override
    public List<IColony> getColonies(Level level) {
        return List.copyOf(colonies.getOrDefault(level, List.of()));
    }

    @Override
    public IColony getColonyByWorld(int id, Level level) {
        return getColonies(level).stream().filter(colony -> colony.getID() == id).findFirst().orElse(null);
    }

    @Override
    public IColony getClosestColony(Level level, BlockPos pos) {
        return getColonies(level).stream()
                .filter(colony -> colony.isCoordInColony(level, pos))
                .findFirst()
                .orElseGet(() -> getColonies(level).stream()
                        .min(Comparator.comparingDouble(colony -> colony.getCenter().distSqr(pos)))
                        .orElse(null));
    }
}
