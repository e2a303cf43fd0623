package com.minecolonies.api.configuration;

/** Stand-in for MineColonies' Configuration: only the server side. */
public class Configuration {
    private final ServerConfiguration server = new ServerConfiguration();

    public ServerConfiguration getServer() {
        return server;
    }
}
