package com.minecolonies.api.configuration;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for MineColonies' ServerConfiguration: the raid night values with their defaults. The
 * real fields are config values; AtomicInteger reads the same with get() and lets a host set them.
 */
public class ServerConfiguration {
    public final AtomicInteger minimumNumberOfNightsBetweenRaids = new AtomicInteger(10);
    public final AtomicInteger averageNumberOfNightsBetweenRaids = new AtomicInteger(14);
}
