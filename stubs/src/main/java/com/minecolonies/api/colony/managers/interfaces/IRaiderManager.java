package com.minecolonies.api.colony.managers.interfaces;

/** Stand-in for MineColonies' IRaiderManager: a colony's raid level and its raid starter. */
public interface IRaiderManager {
    int getColonyRaidLevel();

    /** Starts a MineColonies raid of that type now; "" lets MineColonies pick. */
    RaidSpawnResult raiderEvent(String raidType, boolean overrideConfig, boolean allowShips);

    enum RaidSpawnResult {
        SUCCESS, TOO_SMALL, CANNOT_RAID, NO_SPAWN_POINT, ERROR
    }
}
