package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

/** Stand-in for Minecraft's ClientPacketListener: command lines go to whatever server the host joined it to. */
public class ClientPacketListener {
    private final Consumer<String> server;

    public ClientPacketListener(Consumer<String> server) {
        this.server = server;
    }

    /** The line as typed after the slash. */
    public void sendCommand(String command) {
        server.accept(command);
    }
}
