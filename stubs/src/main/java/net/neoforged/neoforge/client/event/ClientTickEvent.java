package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ClientTickEvent, posted on NeoForge.EVENT_BUS each client tick. */
public abstract class ClientTickEvent extends Event {
    /** Posted after the client has ticked. */
    public static class Post extends ClientTickEvent {
    }
}
