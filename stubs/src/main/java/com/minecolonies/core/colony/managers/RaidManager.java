package com.minecolonies.core.colony.managers;

import com.minecolonies.api.colony.managers.interfaces.IRaiderManager;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for MineColonies' RaidManager: a raid level the host sets and the raids started. */
public class RaidManager implements IRaiderManager {
    private final List<String> startedRaids = new ArrayList<>();
    private int raidLevel;

    @Override
    public int getColonyRaidLevel() {
        return raidLevel;
    }

    public void setColonyRaidLevel(int raidLevel) {
        this.raidLevel = raidLevel;
    }

    /** Every raid starts here; the host reads the types back from getStartedRaids. */
    @Override
    public RaidSpawnResult raiderEvent(String raidType, boolean overrideConfig, boolean allowShips) {
        startedRaids.add(raidType);
        return RaidSpawnResult.SUCCESS;
    }

    public List<String> getStartedRaids() {
        return startedRaids;
    }
}
