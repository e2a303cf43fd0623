/*
 * Registers the common config (after legacy migration), client-only config screens and HUD, the
 * lifecycle listeners and the raid event handler when the mod is constructed. When the
 * MineColonies colony event type registry fires its RegisterEvent, it looks up MineColonies
 * classes by reflection and registers one entry per raid type id. Every entry deserializes saved
 * events through NorsemenRaidEvent.loadFromNBT, so each alias loads as that raid event. The static
 * flag makes this registration happen at most once, and any reflection failure is only logged.
 */
package com.example.customraids;

import com.example.customraids.client.ClientConfigScreens;
import com.example.customraids.client.RaidConfigHud;
import com.example.customraids.config.CustomRaidConfig;
import com.example.customraids.config.DynamicRaidTypeManager;
import com.example.customraids.config.LegacyConfigMigration;
import com.example.customraids.events.RaidEventHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("mccustomraids")
public class CustomRaidsMod {
    public static final String MOD_ID = "mccustomraids";
    public static final String MOD_VERSION = "2.3.0";
    public static final String MOD_RELEASE = "v2.3-neoforge-1.21.1";
    private static final String COMMON_CONFIG_NAME = "mccustomraids-common.toml";

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ResourceLocation MINECOLONIES_EVENT_TYPES =
            ResourceLocation.fromNamespaceAndPath("minecolonies", "colonyeventtypes");
    /**
     * Set only after every alias has been queued; it stays false when reflection fails, so the
     * catch path leaves nothing marked as done.
     */
    private static boolean customRaidTypesRegistered = false;

    public CustomRaidsMod(IEventBus modEventBus, ModContainer modContainer) {
        // Called before registerConfig so that migration runs ahead of the spec being attached to
        // this container.
        LegacyConfigMigration.migrateCommonConfig(MOD_ID);
        modContainer.registerConfig(ModConfig.Type.COMMON, CustomRaidConfig.COMMON_SPEC);

        // The client-only classes are touched only on the client distribution, so a dedicated
        // server never loads them.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientConfigScreens.register(modContainer);
            RaidConfigHud.register(modEventBus);
        }

        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::onRegisterEvent);

        RaidEventHandler.register();

        LOGGER.info("=".repeat(50));
        LOGGER.info("CustomRaids {} ({}) initializing...", MOD_VERSION, MOD_RELEASE);
        LOGGER.info("=".repeat(50));
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("=".repeat(50));
        LOGGER.info("CustomRaids Integration loaded successfully!");
        LOGGER.info("Custom raid types are active for MineColonies settlements.");
        LOGGER.info("Configuration: {}", COMMON_CONFIG_NAME);
        LOGGER.info("=".repeat(50));
    }

    /**
     * RegisterEvent fires once per registry; everything past the key check runs only for
     * minecolonies:colonyeventtypes.
     */
    private void onRegisterEvent(RegisterEvent event) {
        if (customRaidTypesRegistered) {
            return;
        }

        ResourceKey<? extends Registry<?>> key = event.getRegistryKey();
        if (!MINECOLONIES_EVENT_TYPES.equals(key.location())) {
            return;
        }

        // Every MineColonies type is reached by name, so this class has no compile-time link to
        // MineColonies; if it is absent, Class.forName throws and the catch below logs it.
        try {
            Class<?> iColonyClass = Class.forName("com.minecolonies.api.colony.IColony");
            Class<?> iColonyEventClass = Class.forName("com.minecolonies.api.colony.colonyEvents.IColonyEvent");
            Class<?> entryClass = Class.forName("com.minecolonies.api.colony.colonyEvents.registry.ColonyEventTypeRegistryEntry");
            Class<?> backingRaidClass = Class.forName("com.minecolonies.core.colony.events.raid.norsemenevent.NorsemenRaidEvent");
            // Later invoked with a null receiver, so this must resolve to a static method; an
            // instance method would fail on each load.
            Method loadFromNbt = backingRaidClass.getMethod("loadFromNBT", iColonyClass, CompoundTag.class);

            // The boolean argument is always passed as true below.
            Constructor<?> ctor = entryClass.getConstructor(BiFunction.class, ResourceLocation.class, boolean.class);

            // BiFunction cannot throw checked exceptions, so reflective failures are rethrown
            // wrapped in RuntimeException.
            BiFunction<Object, CompoundTag, Object> deserializer = (colony, nbt) -> {
                try {
                    return loadFromNbt.invoke(null, colony, nbt);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            };

            // Ordered and de-duplicated, so an id that repeats the default alias is registered
            // only once.
            Set<ResourceLocation> raidTypeIds = getRaidTypeAliasesToRegister();

            for (ResourceLocation raidTypeId : raidTypeIds) {
                // No element type follows from the wildcard key, and the entries are plain Objects.
                event.register((ResourceKey<Registry<Object>>) key, raidTypeId, () -> {
                    try {
                        // Runs lazily when the registry calls the supplier; every alias gets its
                        // own entry but shares the same deserializer.
                        Object entry = ctor.newInstance(deserializer, raidTypeId, true);

                        // Only a warning: the entry is still returned even if the type check
                        // fails.
                        if (!iColonyEventClass.isAssignableFrom(backingRaidClass)) {
                            LOGGER.warn("Backing raid class does not implement IColonyEvent as expected.");
                        }

                        return entry;
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                });
            }

            customRaidTypesRegistered = true;
            LOGGER.info("Registered MineColonies custom raid type aliases: {}", raidTypeIds);
        } catch (Throwable t) {
            LOGGER.warn("Could not register MineColonies custom raid type aliases: {}", t.getMessage());
        }
    }

    /**
     * Always starts with minecolonies:custom_raid, then adds one id per valid definition. Example:
     * the id " Frost Giants " trims, lowercases and becomes frost_giants, giving
     * minecolonies:frost_giants. Null, null-id or blank definitions are skipped.
     */
    private static Set<ResourceLocation> getRaidTypeAliasesToRegister() {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        ids.add(ResourceLocation.fromNamespaceAndPath("minecolonies", "custom_raid"));

        for (DynamicRaidTypeManager.RaidTypeDefinition def : DynamicRaidTypeManager.listAll()) {
            if (def == null || def.id == null || def.id.isBlank()) {
                continue;
            }

            String normalized = def.id.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
            // tryParse returns null for paths with characters a resource location does not allow,
            // and such ids are dropped without a message.
            ResourceLocation customId = ResourceLocation.tryParse("minecolonies:" + normalized);
            if (customId != null) {
                ids.add(customId);
            }
        }

        return ids;
    }
}
