/*
 * Checks what constructing the mod sets up: its common config file, its commands, a banner printed
 * on common setup, and raid event types registered on the registry event. A static block writes
 * the config before any test loads the mod, since only the first load in the JVM binds it. Each
 * test calls loadMod, which constructs the mod at most once, so the tests do not depend on their
 * order.
 */
package com.example.customraids;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.config.DynamicRaidTypeManager;
import com.minecolonies.api.colony.colonyEvents.registry.ColonyEventTypeRegistryEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 3: what loading the mod sets up. */
class CustomRaidsModTest {
    static {
        // Runs at class initialization, before either test can load the mod.
        TestServer.writeCommonConfig("raidChance = 7\n");
    }

    private static RegisterEvent post(String namespace, String path) {
        // Builds a registry event for namespace:path, posts it on the mod bus and returns it so
        // the caller can inspect what was registered.
        final RegisterEvent event = new RegisterEvent(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath(namespace, path)));
        TestServer.MOD_BUS.post(event);
        return event;
    }

    @Test
    void loadingBindsTheConfigAndSetupPrintsTheBanner() throws IOException {
        TestServer.loadMod();
        final String toml = Files.readString(FMLPaths.CONFIGDIR.get().resolve("mccustomraids-common.toml"));
        // The file holds the written key together with the defaults the mod filled in, such as
        // enableCustomRaids = true.
        assertTrue(toml.contains("raidChance = 7") && toml.contains("enableCustomRaids = true"), toml);
        // Without the client dist, no config screen factory is registered.
        assertFalse(TestServer.CONTAINER.getCustomExtension(IConfigScreenFactory.class).isPresent());
        assertTrue(new TestServer().run("customraids raidtype list").startsWith("Configured raid types: "));

        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output only around the setup event; the finally block restores it even
        // if posting throws.
        System.setOut(new PrintStream(printed, true));
        try {
            TestServer.MOD_BUS.post(new FMLCommonSetupEvent());
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("CustomRaids Integration loaded successfully!"));
    }

    @Test
    void colonyEventTypeAliasesAreRegisteredOnceForEachRaidId() throws IOException {
        TestServer.loadMod();
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("mccustomraids-raids.json"),
                "{\"raidTypes\":[{\"id\":\"Frost Giants\"},{\"id\":\"Ice!\"},{\"id\":\"custom_raid\"},{\"id\":\" \"}]}");
        DynamicRaidTypeManager.reload();

        // Other registries receive nothing from the mod.
        assertEquals(0, post("minecraft", "item").getRegistry().keySet().size());
        final Registry<?> registry = post("minecolonies", "colonyeventtypes").getRegistry();
        // The four raid ids yield two keys: "Frost Giants" becomes frost_giants, custom_raid
        // appears once, and "Ice!" and the blank id yield none.
        assertEquals(List.of("minecolonies:custom_raid", "minecolonies:frost_giants"),
                registry.keySet().stream().map(ResourceLocation::toString).toList());
        assertInstanceOf(ColonyEventTypeRegistryEntry.class, registry.get(ResourceLocation.fromNamespaceAndPath("minecolonies", "frost_giants")));
        // A second post of the same registry registers nothing, so the aliases are added only
        // once.
        assertEquals(0, post("minecolonies", "colonyeventtypes").getRegistry().keySet().size());
    }
}
