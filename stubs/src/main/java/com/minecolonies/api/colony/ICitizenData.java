package com.minecolonies.api.colony;

import com.minecolonies.api.colony.jobs.IJob;

/** Stand-in for MineColonies' ICitizenData: only the citizen's job. */
public interface ICitizenData {
    /** Null for a citizen without a job. */
    IJob getJob();
}
