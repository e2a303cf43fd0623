package com.minecolonies.api.colony.colonyEvents;

/** Stand-in for MineColonies' IColonyEvent: the type of events a colony runs. */
public interface IColonyEvent {
}
