package com.minecolonies.api.colony.jobs;

/** Stand-in for MineColonies' IJob: only whether it is a guard's job. */
public interface IJob {
    boolean isGuard();
}
