package com.minecolonies.api.colony.colonyEvents.registry;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.colonyEvents.IColonyEvent;

import java.util.function.BiFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for MineColonies' colony event type entry: only constructed; nothing loads saved events here. */
public class ColonyEventTypeRegistryEntry {
    public ColonyEventTypeRegistryEntry(BiFunction<IColony, CompoundTag, IColonyEvent> eventCreator, ResourceLocation registryName, boolean raidEvent) {
    }
}
