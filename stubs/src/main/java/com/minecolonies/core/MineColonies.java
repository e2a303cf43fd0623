package com.minecolonies.core;

import com.minecolonies.api.configuration.Configuration;

/** Stand-in for MineColonies' mod class: only its configuration. */
public class MineColonies {
    private static final Configuration CONFIG = new Configuration();

    public static Configuration getConfig() {
        return CONFIG;
    }
}
