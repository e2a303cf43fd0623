package com.example.customraids.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Client-only: the mod list's Config button for this mod. */
public final class ClientConfigScreens {
    private ClientConfigScreens() {
    }

    /**
     * Each click builds a fresh RaidConfigScreen, so it rereads the raid file. The mod list screen
     * is not kept: closing the raid screen leaves no screen, as from the in-game key.
     */
    public static void register(ModContainer modContainer) {
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, (container, modListScreen) -> new RaidConfigScreen());
    }
}
