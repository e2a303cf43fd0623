package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Stand-in for FML's FMLCommonSetupEvent, posted by the host on the mod bus. */
public class FMLCommonSetupEvent extends Event {
}
