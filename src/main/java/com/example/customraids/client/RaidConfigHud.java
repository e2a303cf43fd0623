package com.example.customraids.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only: the in-game way to RaidConfigScreen. In a world the screen's Test Raid and reloads
 * reach the server through the player's connection, which the mod list route lacks.
 */
public final class RaidConfigHud {
    /** R is unbound in vanilla; players can rebind it under Controls. */
    private static final KeyMapping OPEN_CONFIG_KEY =
            new KeyMapping("key.mccustomraids.open_config", InputConstants.KEY_R, "key.categories.mccustomraids");

    private RaidConfigHud() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(RegisterKeyMappingsEvent.class, event -> event.register(OPEN_CONFIG_KEY));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> onClientTick());
    }

    /**
     * Every waiting click is consumed, so a press made outside a world does not open the screen
     * later.
     */
    private static void onClientTick() {
        final Minecraft minecraft = Minecraft.getInstance();
        while (OPEN_CONFIG_KEY.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                minecraft.setScreen(new RaidConfigScreen());
            }
        }
    }
}
