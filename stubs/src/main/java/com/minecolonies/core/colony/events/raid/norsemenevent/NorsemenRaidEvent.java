package com.minecolonies.core.colony.events.raid.norsemenevent;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.colonyEvents.IColonyEvent;

import net.minecraft.nbt.CompoundTag;

/** Stand-in for MineColonies' norsemen raid event: restored from saved data that holds nothing here. */
public class NorsemenRaidEvent implements IColonyEvent {
    public static NorsemenRaidEvent loadFromNBT(IColony colony, CompoundTag compound) {
        return new NorsemenRaidEvent();
    }
}
